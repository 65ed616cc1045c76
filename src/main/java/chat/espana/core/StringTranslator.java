/*
 * Turns the Spanish profile values sent by the server (country, age text, gender, relationship
 * status) into the app's localized resource strings. The matching methods compare
 * case-insensitively against fixed Spanish words and fall back to the anonymous string for
 * anything unknown; translateAge instead rewrites unit words inside free text. Each method calls a
 * method on its argument, so a null argument throws NullPointerException.
 */
package chat.espana.core;

import android.content.Context;

import chat.espana.R;

public class StringTranslator {

	/**
	 * Used only for getResources(), so every result follows the locale of that context's
	 * resources.
	 */
	private final Context context;

	public StringTranslator(Context context) {
		this.context = context;
	}

	/**
	 * Walks the chain top to bottom and returns on the first match; both the accented and the
	 * plain spelling of Anónimo map to the anonymous string.
	 */
	public String translateCountry(String country) {
		// equalsIgnoreCase neither trims nor ignores accents: CHILE matches Chile, but " Chile"
		// with a leading space, or México with an accent, falls through to the anonymous string.
		if (country.equalsIgnoreCase("Anónimo")) {
			return context.getResources().getString(R.string.array_anonymous);
		} else if (country.equalsIgnoreCase("Anonimo")) {
			return context.getResources().getString(R.string.array_anonymous);
		} else if (country.equalsIgnoreCase("Argentina")) {
			return context.getResources().getString(R.string.country_argentina);
		} else if (country.equalsIgnoreCase("Bolivia")) {
			return context.getResources().getString(R.string.country_bolivia);
		} else if (country.equalsIgnoreCase("Brasil")) {
			return context.getResources().getString(R.string.country_brasil);
		} else if (country.equalsIgnoreCase("Canada")) {
			return context.getResources().getString(R.string.country_canada);
		} else if (country.equalsIgnoreCase("Chile")) {
			return context.getResources().getString(R.string.country_chile);
		} else if (country.equalsIgnoreCase("Colombia")) {
			return context.getResources().getString(R.string.country_colombia);
		} else if (country.equalsIgnoreCase("Costa Rica")) {
			return context.getResources().getString(R.string.country_costa_rica);
		} else if (country.equalsIgnoreCase("Cuba")) {
			return context.getResources().getString(R.string.country_cuba);
		} else if (country.equalsIgnoreCase("Republica Dominicana")) {
			return context.getResources().getString(R.string.country_dominicana);
		} else if (country.equalsIgnoreCase("Ecuador")) {
			return context.getResources().getString(R.string.country_ecuador);
		} else if (country.equalsIgnoreCase("El Salvador")) {
			return context.getResources().getString(R.string.country_el_salvador);
		} else if (country.equalsIgnoreCase("España")) {
			return context.getResources().getString(R.string.country_espana);
		} else if (country.equalsIgnoreCase("Francia")) {
			return context.getResources().getString(R.string.country_francia);
		} else if (country.equalsIgnoreCase("Guatemala")) {
			return context.getResources().getString(R.string.country_guatemala);
		} else if (country.equalsIgnoreCase("Honduras")) {
			return context.getResources().getString(R.string.country_honduras);
		} else if (country.equalsIgnoreCase("Italia")) {
			return context.getResources().getString(R.string.country_italia);
		} else if (country.equalsIgnoreCase("Mexico")) {
			return context.getResources().getString(R.string.country_mexico);
		} else if (country.equalsIgnoreCase("Nicaragua")) {
			return context.getResources().getString(R.string.country_nicaragua);
		} else if (country.equalsIgnoreCase("Panama")) {
			return context.getResources().getString(R.string.country_panama);
		} else if (country.equalsIgnoreCase("Paraguay")) {
			return context.getResources().getString(R.string.country_paraguay);
		} else if (country.equalsIgnoreCase("Peru")) {
			return context.getResources().getString(R.string.country_peru);
		} else if (country.equalsIgnoreCase("Puerto Rico")) {
			return context.getResources().getString(R.string.country_puerto_rico);
		} else if (country.equalsIgnoreCase("Uruguay")) {
			return context.getResources().getString(R.string.country_uruguay);
		} else if (country.equalsIgnoreCase("USA")) {
			return context.getResources().getString(R.string.country_usa);
		} else if (country.equalsIgnoreCase("Venezuela")) {
			return context.getResources().getString(R.string.country_venezuela);
		} else if (country.equalsIgnoreCase("Alemania")) {
			return context.getResources().getString(R.string.country_alemania);
		} else if (country.equalsIgnoreCase("Portugal")) {
			return context.getResources().getString(R.string.country_portugal);
		} else if (country.equalsIgnoreCase("Reino Unido")) {
			return context.getResources().getString(R.string.country_reino_unido);
		} else if (country.equalsIgnoreCase("Holanda")) {
			return context.getResources().getString(R.string.country_holanda);
		} else if (country.equalsIgnoreCase("Australia")) {
			return context.getResources().getString(R.string.country_australia);
		} else if (country.equalsIgnoreCase("Sudafrica")) {
			return context.getResources().getString(R.string.country_sudafrica);
		} else if (country.equalsIgnoreCase("Turquia")) {
			return context.getResources().getString(R.string.country_turquia);
		} else if (country.equalsIgnoreCase("Asia")) {
			return context.getResources().getString(R.string.country_asia);
		} else if (country.equalsIgnoreCase("Europa")) {
			return context.getResources().getString(R.string.country_europa);
		} else if (country.equalsIgnoreCase("Africa")) {
			return context.getResources().getString(R.string.country_africa);
		} else if (country.equalsIgnoreCase("Otro")) {
			// Otro has its own other string and is not folded into the fallback.
			return context.getResources().getString(R.string.array_other);
		} else {
			// Any value not listed, including the empty string, ends here.
			return context.getResources().getString(R.string.array_anonymous);
		}
	}

	/**
	 * Rewrites Spanish unit words inside the text rather than matching the whole value, so the
	 * numbers stay: "3 meses" becomes 3 followed by the months string. replace is case-sensitive,
	 * so "Meses" is left as is.
	 */
	public String translateAge(String age) {
		// Plural forms go first because each singular is a prefix of its plural: were día replaced
		// first, días would become the day string followed by a stray s.
		age = age.replace("días", context.getResources().getString(R.string.array_status_days));
		age = age.replace("meses", context.getResources().getString(R.string.array_status_months));
		age = age.replace("años", context.getResources().getString(R.string.array_status_years));
		// Each replace also scans text inserted by earlier steps, so a localized plural that
		// contains día, mes or año is rewritten again here.
		age = age.replace("día", context.getResources().getString(R.string.array_status_day));
		age = age.replace("mes", context.getResources().getString(R.string.array_status_month));
		age = age.replace("año", context.getResources().getString(R.string.array_status_year));
		return age;
	}

	/**
	 * Only Hombre and Mujer, in any letter case, map to a gender; anything else, such as an empty
	 * value, returns the anonymous string.
	 */
	public String translateGender(String gender) {
		if (gender.equalsIgnoreCase("Hombre")) {
			return context.getResources().getString(R.string.array_male);
		} else if (gender.equalsIgnoreCase("Mujer")) {
			return context.getResources().getString(R.string.array_female);
		} else {
			return context.getResources().getString(R.string.array_anonymous);
		}
	}

	/**
	 * Statuses ending in /a must match including the slash and suffix: soltero/a matches, Soltero
	 * alone falls through to the anonymous string.
	 */
	public String translateRelationship(String status) {
		if (status.equalsIgnoreCase("Soltero/a")) {
			return context.getResources().getString(R.string.array_status_single);
		} else if (status.equalsIgnoreCase("Buscando Algo")) {
			return context.getResources().getString(R.string.array_status_finding);
		} else if (status.equalsIgnoreCase("En Pareja")) {
			return context.getResources().getString(R.string.array_status_couple);
		} else if (status.equalsIgnoreCase("Casado/a")) {
			return context.getResources().getString(R.string.array_status_married);
		} else if (status.equalsIgnoreCase("Separado/a")) {
			return context.getResources().getString(R.string.array_status_separated);
		} else if (status.equalsIgnoreCase("Divorciado/a")) {
			return context.getResources().getString(R.string.array_status_divorced);
		} else if (status.equalsIgnoreCase("Viudo/a")) {
			return context.getResources().getString(R.string.array_status_widower);
		} else {
			// Unknown statuses share the anonymous string with unknown countries and genders.
			return context.getResources().getString(R.string.array_anonymous);
		}
	}
}
