/*
 * Robolectric tests that check how TriggerRuleInteractor decides whether a trigger may show or
 * open by itself, using a real TriggerRepository over the app's shared preferences. Each test
 * builds an interactor whose listener only counts launchWidget calls, then reads back the counts
 * the repository has written. Interactors made later in a test share the same preferences, so they
 * show what was persisted rather than what one object holds in memory. Auto-launch checks run the
 * main looper after each rule is applied, so the launch count includes any work queued there.
 */
package com.quarorix.quarorix.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import com.quarorix.quarorix.data.TriggerRepository;
import com.quarorix.quarorix.data.network.TriggerApi;
import com.quarorix.quarorix.utils.model.TriggerDisplayRuleSetting;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class TriggerRuleInteractorTest {
    /**
     * One preferences instance is handed to every repository this class builds, so counts written
     * through one interactor can be read through another.
     */
    private SharedPreferences prefs;
    private TriggerRuleInteractor interactor;
    /**
     * Counts launchWidget callbacks across applyAndRun calls; tests set it back to 0 before each
     * new scenario.
     */
    private int launches;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Quarorix_prefs", Context.MODE_PRIVATE);
        interactor = newInteractor();
        interactor.setListener(new TriggerRuleListener() {
            @Override public void launchWidget() { launches++; }
            @Override public void displayWidget(ViewGroup widget) {}
        });
        // The collection lives on the Kotlin companion, so it outlives a single interactor and is
        // cleared here so entries from an earlier test cannot affect this one.
        TriggerRepository.Companion.getShouldDisplayTrigger().clear();
    }

    private TriggerRuleInteractor newInteractor() {
        // A new repository is built on each call but over the same prefs, so anything a fresh
        // interactor still sees must have come from the stored preferences.
        return new TriggerRuleInteractor(new TriggerRepository(new TriggerApi(), prefs), null);
    }

    /**
     * Only the id, occurrence limit, auto-launch flag and auto-launch limit vary between tests;
     * every other rule setting is fixed.
     */
    private static TriggerDisplayRuleSetting rule(Integer id, int maxOccurrences, Boolean autoLaunch, Integer autoLaunchMax) {
        return new TriggerDisplayRuleSetting(id, false, maxOccurrences, true, false, true, true,
                null, null, null, null, null, 0, autoLaunch, autoLaunchMax);
    }

    private void applyAndRun(TriggerDisplayRuleSetting rule) {
        interactor.applyTriggerDisplayRules(rule);
        // Runs every task queued on the main looper before returning, so launch counts are
        // complete when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void triggerStopsShowingOnceOpenedMaxOccurrencesTimes() {
        // With a limit of 2, the rule stays active after 0 and 1 saved openings and stops after
        // the second, so it shows only while the count is below the limit.
        TriggerDisplayRuleSetting limited = rule(7, 2, false, null);
        assertTrue(interactor.isActivated(limited));
        interactor.saveMaxTriggerOccurrences(7);
        assertTrue(interactor.isActivated(limited));
        interactor.saveMaxTriggerOccurrences(7);
        assertFalse(interactor.isActivated(limited));
        // the count is kept per trigger id and survives a new interactor
        assertFalse(newInteractor().isActivated(limited));
        // Id 8 has no saved openings, so id 7's count does not affect it.
        assertTrue(interactor.isActivated(rule(8, 2, false, null)));

        // zero means no limit; a rule without an id never shows
        for (int i = 0; i < 5; i++) interactor.saveMaxTriggerOccurrences(9);
        // Five openings of id 9 still leave it active, because a limit of 0 is never reached.
        assertTrue(interactor.isActivated(rule(9, 0, false, null)));
        assertFalse(interactor.isActivated(rule(null, 0, false, null)));
    }

    @Test
    public void closedTriggerIsNotDisplayedAgain() {
        assertTrue(interactor.shouldDisplay(3));
        interactor.saveCloseTrigger(3);
        assertFalse(interactor.shouldDisplay(3));
        assertFalse(newInteractor().shouldDisplay(3));
        assertTrue(interactor.shouldDisplay(4));
    }

    @Test
    public void autoLaunchOpensTheWidgetUpToItsLimit() {
        // Three runs with a limit of 2 give 2 launches; the third run neither opens the widget nor
        // raises the stored count past 2.
        TriggerDisplayRuleSetting twice = rule(11, 0, true, 2);
        for (int i = 0; i < 3; i++) applyAndRun(twice);
        assertEquals(2, launches);
        assertEquals(2, prefs.getInt(TriggerRepository.autoLaunchTriggerKey + 11, -1));

        // a limit of zero launches every time; without auto launch nothing opens
        launches = 0;
        for (int i = 0; i < 3; i++) applyAndRun(rule(12, 0, true, 0));
        assertEquals(3, launches);
        launches = 0;
        applyAndRun(rule(13, 0, false, 5));
        assertEquals(0, launches);
    }
}
