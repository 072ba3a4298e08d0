package com.mivorio.dev638744.app785905;

public final class SingletonOne {
	
	
	
	private SingletonOne() {
		//Prevent instantiation of this class from other classes
	}
	
	//--- Singleton stuff ---
	static final class InstanceHolder {
		/**
		 * Built once, on first load of InstanceHolder; class initialization makes this
		 * thread-safe.
		 */
		public static final SingletonOne instance = new SingletonOne();
	}	
}
