package com.mivorio.dev638744.app785905;

public final class SingletonTwo {
	
	private SingletonTwo() {
		//Prevent instantiation of this class from other classes
	}
	
	//--- Singleton stuff ---
	static final class InstanceHolderTwo {
		/**
		 * Built once, on first load of InstanceHolderTwo; class initialization makes this
		 * thread-safe.
		 */
		public static final SingletonTwo instance = new SingletonTwo();
	}	
}
