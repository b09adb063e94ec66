/*
 * Holds the contract type in a static field shared across the app and mirrors it into per-user
 * preferences. A read prefers the in-memory value, then STANDARD for signed-out users, then the
 * value stored for the signed-in user.
 */
package com.drarolia.consumer;

import com.drarolia.api.User;
import com.drarolia.preferences.ZeelPreferences;

public class ZeelotContractTypeTracker {
    public enum ZeelotContractType {
        STANDARD, TRIAL, MONTH_TO_MONTH
    }
    private static ZeelotContractType currentContractType = null;

    public static ZeelotContractType getZeelotContractType() {
        if (currentContractType != null) {
            return currentContractType;
        } else if (!User.getUser().isAuthenticated()) {
            return ZeelotContractType.STANDARD;
        } else {
            return ZeelPreferences.get().getContractTypeForUser(User.getUser().id);
        }
    }

    public static void setCurrentContractType(final ZeelotContractType type) {
        currentContractType = type;
        if (User.getUser().isAuthenticated()) {
            ZeelPreferences.get().setZeelotContractTypeForUser(User.getUser().id, type);
        }
        else if (StateTracker.pendingUserRefresh){
            StateTracker.waitForUserRefreshAndRunFn(new StateTracker.Fn() {
                @Override
                void fn() {
                    long userId = User.getUser().id;
                    ZeelPreferences.get().setZeelotContractTypeForUser(userId, type);
                }
            });
        }
    }
}
