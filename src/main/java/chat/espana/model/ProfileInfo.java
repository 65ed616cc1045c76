package chat.espana.model;

/**
 * Plain holder whose fields are public and also have setters. email has a setter but no getter.
 * Unset strings stay null and age stays 0.
 */
public class ProfileInfo {
    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getCity() {
        return city;
    }

    public String getCompany() {
        return company;
    }

    public String getFax() {
        return fax;
    }

    public String getBio() {
        return bio;
    }

    public String getWebsite() {
        return website;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Returns 0 when setAge was never called, which callers cannot tell apart from a real age of
     * 0.
     */
    public int getAge() {
        return age;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String photoUrl;
    public String location;
    public String city;
    public String company;
    public String fax;
    public String bio;
    public String website;
    public String email;
    public String name;
    public String phone;
    public int age;
}
