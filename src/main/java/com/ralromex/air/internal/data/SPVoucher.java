package com.ralromex.air.internal.data;

import java.util.ArrayList;

/**
 * A pass: one that can be bought (with the channels it opens) or one the user holds (with its valid date).
 * A voucher made without arguments has no name: no item was found.
 */
public class SPVoucher {
	private int id;
	private String name;
	private String description;
	private String price;
	private String validDate;
	/**
	 * Starts empty, so a voucher without channels gives an empty list, never null. The getter
	 * hands out this list itself.
	 */
	private ArrayList<String> availableChannel = new ArrayList<String>();

	/**
	 * Here id is 0 and every string is null.
	 */
	public SPVoucher() {
	}

	/** @param validDate "yyyy-MM-dd HH:mm..." */
	public SPVoucher(int id, String name, String description, String price, String validDate) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.price = price;
		this.validDate = validDate;
	}

	public void addChannel(String channelName) {
		availableChannel.add(channelName);
	}

	public ArrayList<String> getAvailableChannel() {
		return availableChannel;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public String getValidDate() {
		return validDate;
	}
}
