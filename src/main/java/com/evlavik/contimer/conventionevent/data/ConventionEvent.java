/*
 * Mutable holder of one timetable event, built either empty and filled with setters or in one call
 * with all eleven fields. The alarm status constants repeat the DAO's values, so code that has
 * only the event can compare alarmType against them. The tests step an event through OFF, MARKED,
 * VIBRATION and STANDARD using these constants.
 */
package com.evlavik.contimer.conventionevent.data;

import com.evlavik.contimer.database.dao.ConventionEventDAO;

import java.util.Calendar;
import java.util.Date;

/**
 * One event of a convention's timetable.
 */
public class ConventionEvent {

	/**
	 * Taken from the DAO, so these names and the stored values cannot drift apart.
	 */
	public static final String OFF_ALARM_STATUS = ConventionEventDAO.OFF_ALARM_STATUS;
	public static final String MARKED_ALARM_STATUS = ConventionEventDAO.MARKED_ALARM_STATUS;
	public static final String VIBRATION_ALARM_STATUS = ConventionEventDAO.VIBRATION_ALARM_STATUS;
	public static final String STANDARD_ALARM_STATUS = ConventionEventDAO.STANDARD_ALARM_STATUS;

	private long id;
	private String title;
	private String description;
	private Date alarmTime;
	/**
	 * Holds one of the status strings above, as the DAO stores it.
	 */
	private String alarmType;
	private String floor;
	private String room;
	/**
	 * The Calendar objects are kept as given, so changing one passed in also changes the event's
	 * time.
	 */
	private Calendar startDate;
	private Calendar endDate;
	/**
	 * The type name as text, for example TALK or SHOW in the tests.
	 */
	private String type;
	private boolean highlight;

	public ConventionEvent() {
	}

	public ConventionEvent(long id, String title, String description, Date alarmTime, String alarmType, String floor,
			String room, Calendar startDate, Calendar endDate, String type, boolean highlight) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.alarmTime = alarmTime;
		this.alarmType = alarmType;
		this.floor = floor;
		this.room = room;
		this.startDate = startDate;
		this.endDate = endDate;
		this.type = type;
		this.highlight = highlight;
	}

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

	public Date getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(Date alarmTime) {
		this.alarmTime = alarmTime;
	}

	public String getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(String alarmType) {
		this.alarmType = alarmType;
	}

	public String getFloor() {
		return floor;
	}

	public void setFloor(String floor) {
		this.floor = floor;
	}

	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public Calendar getStartDate() {
		return startDate;
	}

	public void setStartDate(Calendar startDate) {
		this.startDate = startDate;
	}

	public Calendar getEndDate() {
		return endDate;
	}

	public void setEndDate(Calendar endDate) {
		this.endDate = endDate;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isHighlight() {
		return highlight;
	}

	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}
}
