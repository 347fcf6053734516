/*
 * Keeps a list of vouchers, each carrying the channels it covers, and answers whether a channel
 * code is listed under any voucher, locking on that list while reading it.
 */
package com.ralromex.air.internal;

import com.tortetro.util.ExtendedRunnable;

import java.util.ArrayList;

public class SPVoucherManager {

	private ArrayList<Voucher> mVouchers;
	private Thread updateThread;
	public static SPVoucherManager instance;
	
	private SPVoucherManager() {
		mVouchers = new ArrayList<Voucher>();
	}
	
	/**
	 * Creates the shared instance on the first call and returns the same one after that.
	 */
	public SPVoucherManager get() {
		if ( instance == null ) {
			instance = new SPVoucherManager();
		}
		return instance;
	}

	public boolean isAvailableChannel(String channelCode) {
		
		// A null code returns false without scanning; otherwise codes are compared with equals
		// across every voucher's channels.
		if ( channelCode != null ) {
			synchronized (mVouchers) {
				for (Voucher voucher : mVouchers) {
					ArrayList<Channel> availableChannel = voucher.getAvailableChannel();
					for (Channel channel : availableChannel) {
						if ( channelCode.equals(channel.channelCode) ) 
							return true;
					}
				}
			}
		}
		return false;
	}

	public void update() {
	}
	
	public void updateAsync(OnUpdateListener listener) {
		// Interrupts any earlier update thread before replacing it; the listener travels in the
		// ExtendedRunnable params and is null-checked before onUpdate.
		if ( updateThread != null )
			updateThread.interrupt();
		updateThread = new Thread( new ExtendedRunnable(listener){
			@Override
			public void run() {
				if ( params[0] != null ) {
					OnUpdateListener listener = (OnUpdateListener) params[0];
					listener.onUpdate();
				}
			}
		});
	}
	
	public interface OnUpdateListener {
		void onUpdate();
	}
	
	public ArrayList<Voucher> getVouchers() {
		synchronized (mVouchers) {
			// Returns the same list object the manager locks on, not a copy.
			return mVouchers;
		}
	}
	
	public static class Voucher {
		private String id;
		private String name;
		private String description;
		private int price;
		private ArrayList<Channel> availableChannel;
		
		public Voucher(String id, String name, String description, int price) {
			this.id = id;
			this.name = name;
			this.description = description;
			this.price = price;
			// Starts empty and is filled through addChannel.
			this.availableChannel = new ArrayList<Channel>();
		}
		
		public void addChannel(Channel channel) {
			availableChannel.add(channel);
		}
		
		public String getId() {
			return id;
		}
		public String getName() {
			return name;
		}
		public String getDescription() {
			return description;
		}
		public int getPrice() {
			return price;
		}
		public ArrayList<Channel> getAvailableChannel() {
			return availableChannel;
		}
		
	}
	
	public static class Channel {
		/**
		 * Matched exactly against the code passed to isAvailableChannel.
		 */
		public String channelCode;
		public String channelName;
		public Channel(String channelCode, String channelName) {
			this.channelCode = channelCode;
			this.channelName = channelName;
		}
	}
	
}
