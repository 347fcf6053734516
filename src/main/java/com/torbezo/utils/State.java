/*
 * Holds bit flags in one int that callers test, set, clear or flip by mask.
 */
package com.torbezo.utils;

public class State {
	private int state;	// bit based state saving
	
	public State() {
		state = 0;
	}
	
	public State(int state) {
		this.state = state;
	}
	
	public int get() {
		return state;
	}
	
	public boolean isOn(int flag) {
		return (state & flag) == flag;
	}
	
	public void set(int flag) {
		// Replaces the whole value, clearing every bit not in flag.
		state = flag;
	}
	
	public void set(int flag, boolean on) {
		if (on == true) {
			state |= flag;	// set
		} else {
			state &= ~flag;		// clear
		}
	}
	
	public void toggle(int flag) {
		boolean on = isOn(flag);
		set(flag, !on);	// negate
	}
		
}
