/*
 * Two filter choices: events of every type, or only selected types.
 */
package com.evlavik.contimer.conventionevent.data;

public enum EventTypeFilter {

	ALL,
	SELECTED;
}
