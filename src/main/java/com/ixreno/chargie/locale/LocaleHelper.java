package com.ixreno.chargie.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import com.ixreno.chargie.R;

import java.util.Locale;

/**
 * Keeps the chosen language code under one preference key and builds contexts that use it.
 */
public class LocaleHelper {

	private static final String LANGUAGE_KEY = "language_preference";

	// Метод для применения локали при запуске приложения
	public static Context applyLocale(Context context) {

		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(context);

		// A null default is how "never saved" is told apart from a saved choice.
		String language = sharedPreferences.getString(LANGUAGE_KEY, null);

		// Если язык ещё не сохранён, определяем язык системы
		if (language == null) {
			language = detectSystemLocale(context);
			// Saved right away, so later launches keep this language even if the system language
			// changes.
			saveLocale(context, language); // Сохраняем определённый язык
		}

		return setLocale(context, language);
	}

	// Метод для определения языка системы с учётом доступных значений из resources
	private static String detectSystemLocale(Context context) {
		// Получаем системный язык
		String systemLanguage = Locale.getDefault().getLanguage();

		// Получаем список доступных языков из resources
		String[] availableLanguages = context.getResources()
				.getStringArray(R.array.language_values);

		// Проверяем, есть ли системный язык в списке доступных
		for (String lang : availableLanguages) {
			if (systemLanguage.equals(lang)) {
				return systemLanguage; // Возвращаем системный язык, если он доступен
			}
		}
		// Only an exact language-code match counts. Anything not listed in language_values falls
		// back to "en".
		return "en"; // Если системный язык недоступен, возвращаем английский
	}

	// Метод для сохранения выбранной локали
	public static void saveLocale(Context context, String language) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(LANGUAGE_KEY, language);
		editor.apply();
	}

	// Метод для установки локали
	public static Context setLocale(Context context, String language) {
		Locale locale = new Locale(language);
		// This changes the process-wide default locale, which also affects formatting outside this
		// context.
		Locale.setDefault(locale);
		return updateResources(context, locale);
	}

	// Обновление ресурсов для новых локалей
	private static Context updateResources(Context context, Locale locale) {
		Configuration configuration = context.getResources().getConfiguration();
		configuration.setLocale(locale);
		configuration.setLayoutDirection(locale);
		// Callers must use the returned context. The locale applies through it.
		return context.createConfigurationContext(configuration);
	}

	// Метод для получения текущей сохранённой локали
	public static String getSavedLocale(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to "en" when nothing is saved, unlike applyLocale, which detects the system
		// language.
		return sharedPreferences.getString(LANGUAGE_KEY, "en");
	}
}
