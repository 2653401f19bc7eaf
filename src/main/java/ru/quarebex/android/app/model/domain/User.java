/*
 * Holds a user's profile: identity, names, birth date, phone, city, points, club card number,
 * registration date and image URL. There is no declared constructor, so the default one leaves
 * strings and dates null and Points at 0. Every field except ImageUrl has only a getter.
 */
package ru.quarebex.android.app.model.domain;

import java.io.Serializable;
import java.util.Date;

public class User implements Serializable {
    /**
     * The user id is a String, unlike the int ids of the other domain classes.
     */
    private String Id;

    private String UserName;

    private String FirstName;

    private String LastName;

    private String MiddleName;

    private Date DateOfBirth;

    private String Phone;

    private String City;

    private int Points;

    private String ClubCardNumber;

    private Date RegistrationDate;

    private String ImageUrl;

    public String getId() {
        return Id;
    }

    public String getUserName() {
        return UserName;
    }

    public String getFirstName() {
        return FirstName;
    }

    public String getLastName() {
        return LastName;
    }

    public String getMiddleName() {
        return MiddleName;
    }

    public Date getDateOfBirth() {
        return DateOfBirth;
    }

    public String getPhone() {
        return Phone;
    }

    public String getCity() {
        return City;
    }

    public int getPoints() {
        return Points;
    }

    public String getClubCardNumber() {
        return ClubCardNumber;
    }

    public Date getRegistrationDate() {
        return RegistrationDate;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    /**
     * The only mutator, so the image URL is the sole profile value that can be changed through
     * this class's own methods.
     */
    public void setImageUrl(String ImageUrl) {
        this.ImageUrl = ImageUrl;
    }
}
