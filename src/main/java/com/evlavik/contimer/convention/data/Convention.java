package com.evlavik.contimer.convention.data;

import java.net.URL;
import java.util.Date;

/**
 * A convention as stored in the database.
 */
public class Convention {

	/**
	 * Kind of news source of the convention.
	 */
	public enum NEWS_TYPE {
		NONE, RSS
	}

	private long id;
	private String title;
	private String description;
	/**
	 * Full date and time of the start; the day screens cut it to midnight to get the first day.
	 */
	private Date begin;
	/**
	 * Full date and time of the end; cut to midnight, it gives the last day a day screen can show.
	 */
	private Date end;
	private Date change;
	private URL url;
	/**
	 * The images are stored as paths here, while RemoteConvention carries the image bytes
	 * themselves.
	 */
	private String logoPath;
	private String listLogoPath;
	private String backgroudImagePath;
	private String coprightInfo;
	/**
	 * A convention whose news type is never set has NONE.
	 */
	private NEWS_TYPE newsType = NEWS_TYPE.NONE;
	private String newsUrl;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getBegin() {
		return begin;
	}

	public void setBegin(Date begin) {
		this.begin = begin;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public Date getChange() {
		return change;
	}

	public void setChange(Date change) {
		this.change = change;
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public String getLogoPath() {
		return logoPath;
	}

	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}

	public String getListLogoPath() {
		return listLogoPath;
	}

	public void setListLogoPath(String listLogoPath) {
		this.listLogoPath = listLogoPath;
	}

	public String getBackgroudImagePath() {
		return backgroudImagePath;
	}

	public void setBackgroudImagePath(String backgroudImagePath) {
		this.backgroudImagePath = backgroudImagePath;
	}

	public String getCoprightInfo() {
		return coprightInfo;
	}

	public void setCoprightInfo(String coprightInfo) {
		this.coprightInfo = coprightInfo;
	}

	public NEWS_TYPE getNewsType() {
		return newsType;
	}

	public void setNewsType(NEWS_TYPE newsType) {
		this.newsType = newsType;
	}

	public String getNewsUrl() {
		return newsUrl;
	}

	public void setNewsUrl(String newsUrl) {
		this.newsUrl = newsUrl;
	}
}
