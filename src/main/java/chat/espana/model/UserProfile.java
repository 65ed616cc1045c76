/*
 * Immutable holder for one account profile: the constructor takes every value as a string, nothing
 * is parsed or checked, and the getters hand back what was stored.
 */
package chat.espana.model;

/**
 * The account profile as cuenta.php returns it (NICK, PAIS, CIUDAD, SEXO, EDAD, FOTO, ESTADO,
 * FRASE, EMOTICON, CONDICION, ALTA).
 */
public class UserProfile {

    /**
     * All eleven parameters are Strings, so arguments passed in the wrong order still compile;
     * callers must follow this exact order, and age stays text rather than a number.
     */
    public UserProfile(String nick, String country, String city, String sex, String age, String photoUrl,
                       String state, String comments, String emoticon, String status, String registrationDate) {
        this.nick = nick;
        this.country = country;
        this.city = city;
        this.sex = sex;
        this.age = age;
        this.photoUrl = photoUrl;
        this.state = state;
        this.comments = comments;
        this.emoticon = emoticon;
        this.status = status;
        this.registrationDate = registrationDate;
    }

    /**
     * Fields are final and set only in the constructor, so an instance never changes after it is
     * built, and null arguments stay null.
     */
    private final String nick;
    private final String country;
    private final String city;
    private final String sex;
    private final String age;
    private final String photoUrl;
    /** Relationship status (ESTADO). */
    private final String state;
    /** The profile's phrase (FRASE). */
    private final String comments;
    private final String emoticon;
    /** The profile's condition (CONDICION): "off" when disabled. */
    private final String status;
    /** Sign-up date (ALTA). */
    private final String registrationDate;

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getSex() {
        return sex;
    }

    public String getAge() {
        return age;
    }

    /**
     * Returned exactly as given, with no URL check.
     */
    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getState() {
        return state;
    }

    public String getComments() {
        return comments;
    }

    public String getEmoticon() {
        return emoticon;
    }

    public String getStatus() {
        return status;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }
}
