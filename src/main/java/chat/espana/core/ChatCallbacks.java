package chat.espana.core;

import chat.espana.model.UserProfile;

/**
 * Operations the account fragments call on the account screen. The profile is saved, created and
 * read back as a UserProfile.
 */
public interface ChatCallbacks {

	boolean isProfileIncomplete();

	void recoverPassword(String nick, String email, String emailRepeat);

	void changePassword(String password, String passwordRepeat);

	void createProfile(UserProfile profile);

	UserProfile getProfile();

	void showRegister();

	void deleteAccount();

	void changePhoto();

	void changeStatus(boolean enable);

	void showRecover();

	void showAccountMenu();

	void login(String nick, String password);

	void setScreenTitle(String title);

	void deletePhoto();

	void hideKeyboard();

	void register(String nick, String password, String email, String emailRepeat);

	void saveProfile(UserProfile profile);
}
