/*
 * Resolves a language code to a Language that is built lazily and then cached; only "ru" is
 * registered, and it also serves as the fallback for any unknown code.
 */
package money.text;

import money.text.ru.RussianLanguage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

public class MoneyText {

	private static Logger LOG = Logger.getLogger(MoneyText.class.getName());

	private static Map<String, Lazy<Language>> languages = new HashMap<String, Lazy<Language>>() {{
		put("ru", new Lazy<Language>() {
			@Override
			protected Language create() {
				return language();
			}

			protected Language language() {
				return new RussianLanguage();
			}
		});
	}};

	public static Language forDefaultLocale() {
		return forLanguage(Locale.getDefault().getLanguage());
	}

	/**
	 * Unknown codes, including null, log a warning and return the shared Russian instance.
	 */
	public static Language forLanguage(String lang) {
		Lazy<Language> rv = languages.get(lang);
		if (rv != null) {
			return rv.get();
		} else {
			LOG.warning("language "+lang+" not found. Falling back to Russian");
			return languages.get("ru").get();
		}
	}

	abstract static class Lazy<T> {
		T value;

		/**
		 * A null result from create is not cached, so create would run again on the next call.
		 */
		public T get() {
			if (value == null)
				value = create();
			return value;
		}

		protected abstract T create();

	}
}
