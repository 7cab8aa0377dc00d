/*
 * Extends the stored convention with the raw bytes of its logo, list logo and background image.
 * Each array stays null until it is set.
 */
package com.evlavik.contimer.convention.data;

/**
 * A convention received from the data center, with its images as raw bytes.
 */
public class RemoteConvention extends Convention {

	private byte[] logoImage;
	private byte[] listLogoImage;
	private byte[] backgroundImage;

	public byte[] getLogoImage() {
		return logoImage;
	}

	public void setLogoImage(byte[] logoImage) {
		this.logoImage = logoImage;
	}

	public byte[] getListLogoImage() {
		return listLogoImage;
	}

	public void setListLogoImage(byte[] listLogoImage) {
		this.listLogoImage = listLogoImage;
	}

	public byte[] getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(byte[] backgroundImage) {
		this.backgroundImage = backgroundImage;
	}
}
