/*
 * Applies a remote convention carried in a notification broadcast: the bundle is turned back into
 * a RemoteConvention and written through ConventionDAO, and its events are refreshed only when
 * some are already stored locally. The broadcast comes from tapping or dismissing the
 * new-convention or changed-convention notifications built by ConventionDataUpdater.
 */
package com.evlavik.contimer.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evlavik.contimer.convention.data.ConventionFactory;
import com.evlavik.contimer.convention.data.RemoteConvention;
import com.evlavik.contimer.convention.data.doa.ConventionDAO;
import com.evlavik.contimer.conventionevent.service.ConventionEventRequestService;
import com.evlavik.contimer.database.dao.ConventionEventDAO;

public class UpdateConventionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle b = intent.getExtras();
        
        RemoteConvention c = ConventionFactory.getRemoteConventionFromBundle(b);

        ConventionDAO dao = new ConventionDAO(context);
        
        dao.updateConvention(c);
        
        ConventionEventDAO eventDAO = new ConventionEventDAO(context);
        
        // For a convention with no stored events, only the convention record is updated here.
        if (eventDAO.hasConventionEvents(c)) {
            ConventionEventRequestService service = new ConventionEventRequestService();
            service.updateConventionEvents(context, c);
        }
    }
}
