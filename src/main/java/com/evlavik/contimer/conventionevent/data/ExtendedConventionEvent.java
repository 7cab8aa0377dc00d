/*
 * Adds the owning Convention to an event. getContentValues reads it for the convention id column,
 * and createFromJSON sets it.
 */
package com.evlavik.contimer.conventionevent.data;

import com.evlavik.contimer.convention.data.Convention;

public class ExtendedConventionEvent extends ConventionEvent {
	
	private Convention convention;

	public ExtendedConventionEvent() {}
	
	/**
	 * Builds from an existing event plus its convention, passing each field of ev to the parent
	 * constructor in its expected order.
	 */
	public ExtendedConventionEvent(ConventionEvent ev, Convention convention) {
		super(	ev.getId(), ev.getTitle(), ev.getDescription(),
				ev.getAlarmTime(), ev.getAlarmType(), ev.getFloor(),
				ev.getRoom(), ev.getStartDate(), ev.getEndDate(),
				ev.getType(), ev.isHighlight());
		this.convention = convention;
	}
	
	public Convention getConvention() {
		return convention;
	}

	public void setConvention(Convention convention) {
		this.convention = convention;
	}

}
