package com.pellaro.aoao.core.json;

/**
 * What a profile card shows, common to a contact (JsonUser) and a yrql message (JsonYrqlMsg).
 */
public interface InterfaceUser {
	String getUserId();
	String getUserName();
	String getMyTags();
	String getYrqlTags();
	String getCity();
	int getAge();
	String getProfession();
	String getConstellation();
	double getYrqlScore();
	String getTxImage();
	String getTxImageHd();
	/** null when the picture is shown unblurred. */
	Integer getTxImageBlur();
	/** A drawable id, or null when the picture comes from getTxImage(). */
	Integer getImageSrc();
	String getFoodLike();
	String getSportLike();
	String getFootprint();
	boolean isLikeMe();
}
