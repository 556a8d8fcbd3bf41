/*
 * Builds a user profile from a JSON object and holds it; fromJson maps JSON keys to fields and
 * chooses between the two constructors. Plain text fields default to an empty string when absent
 * or null, the creation time becomes a Calendar, and the Alipay fields are filled only when the
 * JSON has an alipay_user_id. Only the Alipay fields have setters; everything else is fixed once
 * constructed.
 */
package app.model;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for storing user data
 */
public class User {

    private String firstName;
    private String lastName;
    private String email;
    private String location;
    private String facebookId;
    private String profilePicture;
    private String birthday;
    private String gender;
    private String id;
    private String redirectUri;
    private Calendar createdAt;
    private String alipayUserId;
    private boolean alipaySigned;


    /**
     * Throws JSONException when a present value has the wrong type, for example a created_at that
     * is not an object.
     */
    public static User fromJson(JSONObject data) throws JSONException {
        // isNull is true both for a missing key and for a JSON null, so either case yields ""
        // instead of null.
        String firstName = (data.isNull("first_name")) ? "" : data.getString("first_name");
        String lastName = (data.isNull("last_name")) ? "" : data.getString("last_name");
        String email = (data.isNull("email")) ? "" : data.getString("email");
        String facebookId = (data.isNull("facebook_id")) ? "" : data.getString("facebook_id");
        String profilePicture = (data.isNull("profile_picture")) ? "" : data.getString("profile_picture");
        String birthday = (data.isNull("birthday")) ? "" : data.getString("birthday");
        String location = (data.isNull("location")) ? "" : data.getString("location");
        String gender = (data.isNull("gender")) ? "" : data.getString("gender");
        String redirect = (data.isNull("redirect_uri")) ? "" : data.getString("redirect_uri");
        String id = (data.isNull("id")) ? "" : data.getString("id");

        String alipayId;
        boolean alipayVerified;

        // Unlike the fields above, this uses has, so only a missing key gives null, and that null
        // decides below which constructor runs.
        alipayId = data.has("alipay_user_id") ? data.getString("alipay_user_id") : null;

        // Defaults to false when the key is missing.
        alipayVerified = data.has("alipay_signed") ? data.getBoolean("alipay_signed") : false;

        // Expects created_at as an object with a sec field. The value is in seconds and is
        // converted to milliseconds for setTimeInMillis.
        Calendar createdAt = Calendar.getInstance();
        // For example, sec 1500000000 becomes 1500000000000 ms; a missing or null created_at or
        // sec sets the time to 0, the Unix epoch.
        if (!data.isNull("created_at")) {
            JSONObject created = data.getJSONObject("created_at");
            if (!created.isNull("sec")) {
                createdAt.setTimeInMillis(created.getLong("sec") * 1000L);
            } else {
                createdAt.setTimeInMillis(0);
            }
        } else {
            createdAt.setTimeInMillis(0);
        }

        // Without an Alipay id the shorter constructor is used, leaving alipayUserId null and
        // alipaySigned false even if alipay_signed was true in the JSON.
        if (alipayId != null) {
            return new User(firstName, lastName, email, facebookId, profilePicture, birthday, location, gender, id, redirect, createdAt, alipayId, alipayVerified);
        } else {
            return new User(firstName, lastName, email, facebookId, profilePicture, birthday, location, gender, id, redirect, createdAt);
        }
    }

    public boolean isAlipaySigned() {
        return alipaySigned;
    }

    public String getAlipayUserId() {
        return alipayUserId;
    }

    public String getBirthday() {
        return birthday;
    }

    public Calendar getCreatedAt() {
        return createdAt;
    }

    public String getEmail() {
        return email;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGender() {
        return gender;
    }

    public String getId() {
        return id;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLocation() {
        return location;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setAlipaySigned(final boolean alipaySigned) {
        this.alipaySigned = alipaySigned;
    }

    public void setAlipayUserId(final String alipayUserId) {
        this.alipayUserId = alipayUserId;
    }

    /**
     * Stores createdAt by reference, so later changes to the passed Calendar show through
     * getCreatedAt.
     */
    public User(final String firstName, final String lastName, final String email, final String facebookId, final String profilePicture, final String birthday, final String location, final String gender, final String id, final String redirectUri, final Calendar createdAt, final String alipayUserId, final boolean isAlipaySigned) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.facebookId = facebookId;
        this.profilePicture = profilePicture;
        this.birthday = birthday;
        this.location = location;
        this.gender = gender;
        this.id = id;
        this.redirectUri = redirectUri;
        this.createdAt = createdAt;
        setAlipaySigned(isAlipaySigned);
        setAlipayUserId(alipayUserId);

    }


    /**
     * Leaves alipayUserId null and alipaySigned false; they can be filled later through the
     * setters.
     */
    public User(final String firstName, final String lastName, final String email, final String facebookId, final String profilePicture, final String birthday, final String location, final String gender, final String id, final String redirectUri, final Calendar createdAt) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.facebookId = facebookId;
        this.profilePicture = profilePicture;
        this.birthday = birthday;
        this.location = location;
        this.gender = gender;
        this.id = id;
        this.redirectUri = redirectUri;
        this.createdAt = createdAt;
    }
}
