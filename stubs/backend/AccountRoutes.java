// Stand-in for the app's backend: the account endpoints (sign-up steps, email/phone/password changes, SMS codes, identity checks, password reset) on the members in memory and accounts.json.
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Period;

/**
 * A mobile number set at sign-up or changed gets a new 4-digit code (Member.mobileCode, as if texted);
 * validate_mobile confirms the number with that code. The Emailage check asks the member's email
 * to be re-entered when its domain is a disposable one, and fails an email accounts.json lists as failing.
 */
class AccountRoutes {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void install(BackendServer s) {
        JsonObject rules;
        rules = BackendServer.data("accounts");
        int minAge = rules.get("identity_min_age").getAsInt();

        s.route("/api/v1/member/update/update_signup", (r, out) -> {
            Member m = s.me(r);
            String mobile = m.mobile;
            String birthdate = birthdate(r, minAge);
            s.update(m, r);
            if (birthdate != null) m.birthdate = birthdate;
            if (m.mobile != null && !m.mobile.equals(mobile)) newNumber(m);
        });
        s.route("/api/v1/member/update/(\\d+)", (r, out) -> {
            Member m = s.me(r);
            if (m.id != Integer.parseInt(r.path[0])) throw new BackendServer.ApiError("id", "You can only change your own account.");
            if (r.has("password")) {
                if (m.password == null || !m.password.equals(r.p("old_password"))) {
                    throw new BackendServer.ApiError("old_password", "Your current password is incorrect.");
                }
                if (!r.p("password").equals(r.p("password1"))) throw new BackendServer.ApiError("password1", "The new passwords do not match.");
            }
            s.update(m, r);
        });
        s.route("/api/v1/member/update_phone", (r, out) -> {
            Member m = s.me(r);
            String mobile = r.has("mobile") ? r.p("mobile").replaceAll("[^0-9]", "") : "";
            if (mobile.length() < 10) throw new BackendServer.ApiError("mobile", "Please enter a valid mobile number.");
            m.mobile = r.p("mobile").trim();
            newNumber(m);
        });
        s.route("/api/v1/member/send_mobile_verification", (r, out) -> {
            Member m = s.me(r);
            if (m.mobile == null) throw new BackendServer.ApiError("mobile", "Please enter your mobile number.");
            m.mobileCode = String.format("%04d", RANDOM.nextInt(10000));
        });
        s.route("/api/v1/member/validate_mobile", (r, out) -> {
            Member m = s.me(r);
            if (m.mobileCode == null || !m.mobileCode.equals(r.p("mobile_confirm_code"))) {
                throw new BackendServer.ApiError("mobile_confirm_code", "The code you entered is incorrect. Please try again.");
            }
            m.mobileCode = null;
            m.mobile_confirm = 1;
        });
        s.route("/api/v1/member/verifyidentitywithemailage", (r, out) -> {
            Member m = s.me(r);
            String domain = m.email == null ? "" : m.email.substring(m.email.indexOf('@') + 1).toLowerCase();
            for (JsonElement d : rules.getAsJsonArray("disposable_email_domains")) {
                if (d.getAsString().equals(domain)) throw new BackendServer.ApiError("bad_email", "Please re-enter your email address.");
            }
            if (rules.getAsJsonArray("identity_failing_emails").contains(new JsonPrimitive(String.valueOf(m.email).toLowerCase()))) {
                throw new BackendServer.ApiError("identity", "Failed to verify identity.");
            }
            m.identity_verified = 1;
        });
        s.route("/api/v1/member/verify_identity/", (r, out) -> {
            Member m = s.me(r);
            String birthdate = birthdate(r, minAge);
            if (!r.has("fname") || !r.has("lname") || birthdate == null || r.p("ssn_last_four") == null || !r.p("ssn_last_four").matches("\\d{4}")) {
                throw new BackendServer.ApiError("identity", "We could not verify your identity. Please check your details.");
            }
            s.update(m, r);
            m.birthdate = birthdate;
            m.identity_verified = 1;
        });
        s.route("/api/v1/member/password_reset/(.+)", (r, out) -> {
            if (s.byEmail(r.path[0].trim()) == null) throw new BackendServer.ApiError("email", "We could not find an account with that email address.");
        });
    }

    /** The number changed: it is unconfirmed until the code just texted to it comes back. */
    private static void newNumber(Member m) {
        m.mobile_confirm = 0;
        m.mobileCode = String.format("%04d", RANDOM.nextInt(10000));
    }

    /** The date of birth sent (birthdate_year/month/day) as yyyy-MM-dd, null if none; under the minimum age is refused. */
    private static String birthdate(BackendServer.Req r, int minAge) {
        if (!r.has("birthdate_year")) return null;
        LocalDate date;
        try {
            date = LocalDate.of(Integer.parseInt(r.p("birthdate_year")), Integer.parseInt(r.p("birthdate_month")), Integer.parseInt(r.p("birthdate_day")));
        } catch (NumberFormatException | DateTimeException e) {
            throw new BackendServer.ApiError("birthdate", "Please enter a valid date of birth.");
        }
        if (Period.between(date, LocalDate.now()).getYears() < minAge) {
            throw new BackendServer.ApiError("birthdate", "You must be " + minAge + " or older to book an appointment.");
        }
        return date.toString();
    }
}
