/*
 * Lists the sign-up verification steps and works out from a User which of them are still
 * outstanding. isDone maps each step to checks on the User. filter keeps the steps of a given list
 * that are not yet done, in their original order, and toStringArray turns a step list into enum
 * names. account() gives the same steps as all(), minus IDENTITY.
 */
package com.drarolia.consumer.verification;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.drarolia.api.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum VerificationStep {
    ACCOUNT1( ),
    ACCOUNT2( ),
    PHONE( ),
    IDENTITY( );

    VerificationStep() {
    }

    public static List<VerificationStep> all() {
        return Arrays.asList(values());
    }

    public static List<VerificationStep> account() {
        return Arrays.asList ( ACCOUNT1, ACCOUNT2, PHONE );
    }

    /**
     * IDENTITY also counts as done when failedToVerifyIdentityForEmailage is set, so a failed
     * check does not keep that step outstanding.
     */
    public boolean isDone(User user) {
        switch (this) {
            case ACCOUNT1:	 return user.hasEmailAddress();
            case ACCOUNT2:	 return user.hasPhone() && !Strings.isNullOrEmpty(user.sex);
            case PHONE:      return user.isMobileVerified();
            case IDENTITY:   return user.isIdentityVerified() || user.failedToVerifyIdentityForEmailage;
            default:         return false;
        }
    }

    public static List<VerificationStep> filter(List<VerificationStep> steps, User user) {
        ArrayList<VerificationStep> filtered = Lists.newArrayList();
        for (VerificationStep step : steps)
            if (!step.isDone(user))
                filtered.add(step);
        return filtered;
    }

    public static String[] toStringArray(List<VerificationStep> steps) {
        String[] strs = new String[steps.size()];
        for (int i = 0; i < strs.length; i++) {
            strs[i] = steps.get(i).name();
        }
        return strs;
    }

}
