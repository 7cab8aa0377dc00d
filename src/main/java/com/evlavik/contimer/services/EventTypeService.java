/*
 * Turns the event type names stored for a convention into EventType objects, each paired with a
 * drawable icon. The names come from ConventionEventDAO and are matched exactly, case included,
 * against a fixed set of ten.
 */
package com.evlavik.contimer.services;

import android.content.Context;

import com.evlavik.contimer.R;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.conventionevent.data.EventType;
import com.evlavik.contimer.database.dao.ConventionEventDAO;

import java.util.ArrayList;
import java.util.List;

public class EventTypeService {

    /**
     * The output keeps the order of the DAO's list. A name outside the ten known ones is dropped
     * without notice, so the result can be shorter than the input, and a repeated name gives a
     * repeated entry. Example: ["TALK", "talk", "FILM"] gives two types, TALK and FILM.
     */
    public List<EventType> getAllTypesForConvention(Context context, Convention convention) {
        ConventionEventDAO dao = new ConventionEventDAO(context);
        
        List<String> types = dao.getEventTypesOfConvention(convention);
        
        List<EventType> list = new ArrayList<EventType>();
        for (String type : types) {
            if (type.equals("SHOW")) {
                list.add(new EventType("SHOW", R.drawable.custom_show_icon));
            } else if (type.equals("EXHIBITION")) {
                list.add(new EventType("EXHIBITION", R.drawable.custom_exhibition_icon));
            } else if (type.equals("CONTEST")) {
                list.add(new EventType("CONTEST", R.drawable.custom_contest_icon));
            } else if (type.equals("TALK")) {
                list.add(new EventType("TALK", R.drawable.custom_talk_icon));
            } else if (type.equals("AUTOGRAPH")) {
                list.add(new EventType("AUTOGRAPH", R.drawable.custom_autograph_icon));
            } else if (type.equals("INTERVIEW")) {
                list.add(new EventType("INTERVIEW", R.drawable.custom_interview_icon));
            } else if (type.equals("CONCERT")) {
                list.add(new EventType("CONCERT", R.drawable.custom_concert_icon));
            } else if (type.equals("FILM")) {
                list.add(new EventType("FILM", R.drawable.custom_film_icon));
            } else if (type.equals("WORKSHOP")) {
                list.add(new EventType("WORKSHOP", R.drawable.custom_workshop_icon));
            } else if (type.equals("OFFICIAL")) {
                // OFFICIAL is the only type that uses a launcher icon instead of a custom_
                // drawable.
                list.add(new EventType("OFFICIAL", R.drawable.ic_launcher_official_icon));
            }
        }
        
        return list;
    }

}
