/*
 * Callbacks that DWSPlans invokes when its plan requests end, each reporting success or failure to
 * the caller.
 */
package com.zensarel.async_http;

import com.zensarel.activeandroid_db.Invitee;
import com.zensarel.activeandroid_db.Plan;

/**
 * 
 * Interface for receiving asynchronous responses from DWSPlans queries.
 * 
 */
public interface DWSPlansInterface {

    public void onFinishGetPlans(boolean success);

    /**
     * DWSPlans passes 0 on success, the server's code on a JSON failure, otherwise -1.
     */
    public void onFinishCreatePlanRequest(boolean success, Plan plan, int error_code);

    public void onFinishUpdatePlanRequest(boolean success);

    public void onFinishRespondPlanRequest(boolean success, int previous_state, Invitee invitee);

}
