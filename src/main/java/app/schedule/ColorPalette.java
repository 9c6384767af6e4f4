package app.schedule;

import android.graphics.Color;

/**
 * Constants only. Each "#RRGGBB" string is parsed once, at class load, into an ARGB int with full
 * alpha, e.g. "#AAAAAA" becomes 0xFFAAAAAA.
 */
public abstract class ColorPalette {

	public static final int LIGHT_GRAY = Color.parseColor("#AAAAAA");
	public static final int DARK_GRAY = Color.parseColor("#666666");

	public static final int ACCENT_BLUE = Color.parseColor("#2AA4D3");
	public static final int MEDIUM_GRAY = Color.parseColor("#777777");

	/**
	 * Same value as LIGHT_GRAY, but a separate constant; changing one leaves the other as it is.
	 */
	public static final int PALE_GRAY = Color.parseColor("#AAAAAA");
	public static final int RED = Color.parseColor("#cc4444");

	/**
	 * Ten colors, so valid indexes are 0 to 9. Code choosing a color by position has to keep its
	 * index in that range.
	 */
	public static final int[] LIST_COLORS = {
			Color.parseColor("#ff8533"), // Orange
			Color.parseColor("#00b359"), // Green
			Color.parseColor("#80aaff"), // Light Blue
			Color.parseColor("#ffcc66"), // Soft Yellow
			Color.parseColor("#cc0000"), // Red
			Color.parseColor("#cc66ff"), // Magenta
			Color.parseColor("#2d862d"), // Dark Green
			Color.parseColor("#999966"), // Desaturated Olive
			Color.parseColor("#3973ac"), // Medium Blue
			Color.parseColor("#e6e600") // Yellow
	};

	// Default list title in several languages
	public static final String[] DEFAULT_LIST_TITLES = { 
		"My Tasks", // English
		"Meine Aufgaben", // German
		"Mes tâches", // French
		"Minhas tarefas", // Portuguese
		"Moje úkoly", // Czech
		"Mine opgaver", // Danish
		"Mijn taken", // Dutch
		"Minu ülesanded", // Estonian
		"Omat tehtävät", // Finnish
		"המשימות שלי", // Hebrew
		"Οι εργασίες μου", // Greek
		"मेरा काम", // Hindi
		"Saját feladatok", // Hungarian
		"Mo Tascanna", // Irish				
		"I miei compiti", // Italian
		"私の仕事", // Japanese
		"나의 과제", // Korean
		"Mani uzdevumi", // Latvian
		"Mano užduotys", // Lithuanian
		"Mine oppgaver", // Norwegian
		"وظایف من", // Persian (Iran)
		"Moje zadania", // Polish
		"Sarcinile mele", // Romanian
		"Мои задачи", // Russian
		"Моји задаци", // Serbian
		"Moje úlohy", // Slovak
		"Moje naloge", // Slovenian
		"Mis tareas", // Spanish
		"Kazi Zangu", // Swahili
		"Mina uppgifter", // Swedish
		"งานของฉัน", // Thai
		"Görevlerim", // Turkish
		"Мої завдання", // Ukrainian
		"Nhiệm vụ của tôi" // Vietnamese
	};
}
