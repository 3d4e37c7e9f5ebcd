/*
 * Replaces shortcode tokens in text with emoji text, using a regular expression scan and a static
 * lookup table. process scans its input and passes each matched token to getEmoji. It then splices
 * the result back into the string with replaceFirst. getEmoji builds the shared table on first use
 * through createMap, which makes one put call per entry, each mapping a colon-wrapped shortcode to
 * a byte array. A hit is decoded into a String and a miss returns the token unchanged. The only
 * state is the static emojis map, created on the first lookup and reused by every later call.
 */
package com.renlavio.android.mobile.bebar.utils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has only static members, so there is no per-instance state and every caller shares one table.
 * Callers reach it through process; getEmoji, createMap and put are private helpers.
 */
public class Emoji {

	/**
	 * Maps shortcode strings to byte arrays. It is null until the first getEmoji call, then kept
	 * for the life of the class. Keys are compared with String.equals, so lookups are exact and
	 * case-sensitive: ":star:" hits, while ":Star:" or "star" miss. Values are the array
	 * references handed to put.
	 */
	private static HashMap<String, byte[]> emojis;

	/**
	 * Returns the input with each matched token replaced by whatever getEmoji gives back. Unknown
	 * tokens come back as themselves, so replacing them leaves that part of the text as it was. A
	 * string with no matches is returned as given. A null s fails when the matcher is created,
	 * before any lookup runs.
	 */
	public static String process(String s){
		// The pattern is compiled again on every call; nothing about it is cached between calls.
		Pattern emojiPattern=Pattern.compile("");
		// The matcher keeps the string it was created with. Reassigning s inside the loop does not
		// change what find scans, so matching walks the input as passed in, while each replacement
		// is applied to the rewritten copy held in s.
		Matcher m=emojiPattern.matcher(s);
		// Each find resumes after the previous match in the original input, so tokens are visited
		// left to right, once each.
		while(m.find()){
			// group(0) is the whole matched text, so the full token, including any delimiters the
			// pattern consumes, becomes the lookup key. It must equal a map key character for
			// character to hit.
			String key=m.group(0);
			// Never null for a non-null key: the result is either decoded bytes or the key echoed
			// back.
			String emoji=getEmoji(key);
			// String.replaceFirst treats its first argument as a regex and rescans the current s
			// from its start, replacing only the earliest match there. Its second argument is a
			// replacement template, so a '$' or '\' in the returned text is read as a group
			// reference or an escape rather than copied as is.
			s=s.replaceFirst("", emoji);
		}
		
		return s;
	
	}

	/**
	 * Looks up one token, building the table first if needed. On a hit, the stored bytes are
	 * decoded with new String(byte[]) and the decoded text is returned. On a miss, the token
	 * itself is returned, so process can substitute without checking. For example,
	 * getEmoji(":rocket:") finds its entry and returns decoded text, while getEmoji(":rockets:")
	 * finds none and returns ":rockets:" unchanged.
	 */
	private static String getEmoji(String key) {
		// Assigned and returned only on the hit path; the miss path returns key directly.
		String utf16;
		// The null check covers the first call, and the isEmpty check also starts a rebuild if the
		// map exists but holds nothing. createMap assigns a new map before filling it, so the
		// containsKey call below always has a map to query.
		if(emojis==null || emojis.isEmpty()) createMap();
		// containsKey followed by get costs two hash lookups per hit. A key mapped to null would
		// count as present here; every put in createMap is handed an array literal.
		if(emojis.containsKey(key) ){
		
			// get returns the same array object that put stored; this method only reads it.
			byte[] b=emojis.get(key);
			// Logs each byte under the tag "Byte" as its signed decimal value from String.valueOf.
			// Java bytes run from -128 to 127, so a byte with the high bit set prints negative;
			// for example, 0xF0 prints as -16.
			for (byte c : b) {
				Utils.log("Byte",String.valueOf(c));
			}

			// new String(byte[]) decodes with the platform's default charset, so the resulting
			// text depends on that default. The names utf16 here and in put do not select any
			// charset.
			utf16=new String(b);
			// Each hit therefore makes one Utils.log call per stored byte plus this one for the
			// decoded text, so logging cost grows with the array length.
			Utils.log("",utf16);
			return utf16;
		}
		
		// Miss path: the token is returned as given, so process leaves unknown tokens in the text.
		return key;
	}

	/**
	 * Fills the table by calling put once per entry, in source order. Order matters only for
	 * repeated keys: HashMap keeps one value per key, and a later put replaces the earlier one. So
	 * for each shortcode that appears twice, the second array is the one getEmoji returns. The map
	 * is assigned fresh first, so anything held before is dropped.
	 */
	private static void createMap() {
		// A default HashMap starts small and doubles its table whenever it passes its load factor.
		// Since well over a thousand puts follow, the map resizes several times during this build.
		emojis=new HashMap<String, byte[]>();
		// ":hash:" is put twice in a row. The second call overwrites the first, so only the second
		// array is ever returned. Every adjacent pair with a repeated key in this early run
		// behaves the same way.
		put(new byte[]{}, ":hash:");
		put(new byte[]{}, ":hash:");
		// The number keys are spelled out as words, as with ":zero:" and ":nine:". A lookup for a
		// token like ":0:" or ":1:" finds no entry and comes back unchanged.
		put(new byte[]{}, ":zero:");
		put(new byte[]{}, ":zero:");
		put(new byte[]{}, ":one:");
		put(new byte[]{}, ":one:");
		put(new byte[]{}, ":two:");
		put(new byte[]{}, ":two:");
		put(new byte[]{}, ":three:");
		put(new byte[]{}, ":three:");
		put(new byte[]{}, ":four:");
		put(new byte[]{}, ":four:");
		put(new byte[]{}, ":five:");
		put(new byte[]{}, ":five:");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, ":seven:");
		put(new byte[]{}, ":seven:");
		put(new byte[]{}, ":eight:");
		put(new byte[]{}, ":eight:");
		put(new byte[]{}, ":nine:");
		put(new byte[]{}, ":nine:");
		put(new byte[]{}, ":copyright:");
		put(new byte[]{}, ":registered:");
		// Repeated pairs resume here; within each pair, the second array is the one kept.
		put(new byte[]{}, ":bangbang:");
		put(new byte[]{}, ":bangbang:");
		put(new byte[]{}, ":interrobang:");
		put(new byte[]{}, ":interrobang:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":information_source:");
		put(new byte[]{}, ":information_source:");
		// Multiword keys join their words with underscores. ":left_right_arrow:" hits, while the
		// same words joined by spaces or hyphens miss.
		put(new byte[]{}, ":left_right_arrow:");
		put(new byte[]{}, ":left_right_arrow:");
		put(new byte[]{}, ":arrow_up_down:");
		put(new byte[]{}, ":arrow_up_down:");
		put(new byte[]{}, ":arrow_upper_left:");
		put(new byte[]{}, ":arrow_upper_left:");
		put(new byte[]{}, ":arrow_upper_right:");
		put(new byte[]{}, ":arrow_upper_right:");
		put(new byte[]{}, ":arrow_lower_right:");
		put(new byte[]{}, ":arrow_lower_right:");
		put(new byte[]{}, ":arrow_lower_left:");
		put(new byte[]{}, ":arrow_lower_left:");
		put(new byte[]{}, ":leftwards_arrow_with_hook:");
		put(new byte[]{}, ":leftwards_arrow_with_hook:");
		put(new byte[]{}, ":arrow_right_hook:");
		put(new byte[]{}, ":arrow_right_hook:");
		// ":watch:" and ":hourglass:" are each put twice; the later array replaces the earlier
		// one.
		put(new byte[]{}, ":watch:");
		put(new byte[]{}, ":watch:");
		put(new byte[]{}, ":hourglass:");
		put(new byte[]{}, ":hourglass:");
		// A run of keys put once each, from ":fast_forward:" to ":hourglass_flowing_sand:". No
		// later call in createMap repeats them, so these arrays stay in the map.
		// ":hourglass_flowing_sand:" and ":hourglass:" are separate keys, because the whole string
		// is compared, not a prefix.
		put(new byte[]{}, ":fast_forward:");
		put(new byte[]{}, ":rewind:");
		put(new byte[]{}, ":arrow_double_up:");
		put(new byte[]{}, ":arrow_double_down:");
		put(new byte[]{}, ":alarm_clock:");
		put(new byte[]{}, ":hourglass_flowing_sand:");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		// The square keys differ only in their size and colour words. ":white_medium_square:" and
		// ":white_medium_small_square:" never collide, because equality needs the full string to
		// match.
		put(new byte[]{}, ":black_small_square:");
		put(new byte[]{}, ":black_small_square:");
		put(new byte[]{}, ":white_small_square:");
		put(new byte[]{}, ":white_small_square:");
		put(new byte[]{}, ":arrow_forward:");
		put(new byte[]{}, ":arrow_forward:");
		put(new byte[]{}, ":arrow_backward:");
		put(new byte[]{}, ":arrow_backward:");
		put(new byte[]{}, ":white_medium_square:");
		put(new byte[]{}, ":white_medium_square:");
		put(new byte[]{}, ":black_medium_square:");
		put(new byte[]{}, ":black_medium_square:");
		put(new byte[]{}, ":white_medium_small_square:");
		put(new byte[]{}, ":white_medium_small_square:");
		put(new byte[]{}, ":black_medium_small_square:");
		put(new byte[]{}, ":black_medium_small_square:");
		// Each of these keys is put twice; the second array of each pair is what a lookup returns.
		put(new byte[]{}, ":sunny:");
		put(new byte[]{}, ":sunny:");
		put(new byte[]{}, ":cloud:");
		put(new byte[]{}, ":cloud:");
		// ":telephone:" is its own key; ":telephone_receiver:", ":telephone_white:" and
		// ":telephone_black:" later are separate entries with their own arrays.
		put(new byte[]{}, ":telephone:");
		put(new byte[]{}, ":telephone:");
		put(new byte[]{}, ":ballot_box_with_check:");
		put(new byte[]{}, ":ballot_box_with_check:");
		put(new byte[]{}, ":umbrella:");
		put(new byte[]{}, ":umbrella:");
		put(new byte[]{}, ":coffee:");
		put(new byte[]{}, ":coffee:");
		put(new byte[]{}, ":point_up:");
		put(new byte[]{}, ":point_up:");
		put(new byte[]{}, ":relaxed:");
		put(new byte[]{}, ":relaxed:");
		// The zodiac keys follow the same paired layout, with the later array of each pair kept.
		put(new byte[]{}, ":aries:");
		put(new byte[]{}, ":aries:");
		put(new byte[]{}, ":taurus:");
		put(new byte[]{}, ":taurus:");
		put(new byte[]{}, ":gemini:");
		put(new byte[]{}, ":gemini:");
		put(new byte[]{}, ":cancer:");
		put(new byte[]{}, ":cancer:");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, ":virgo:");
		put(new byte[]{}, ":virgo:");
		put(new byte[]{}, ":libra:");
		put(new byte[]{}, ":libra:");
		// The key is spelled ":scorpius:"; a token reading ":scorpio:" would find no entry and
		// stay in the text.
		put(new byte[]{}, ":scorpius:");
		put(new byte[]{}, ":scorpius:");
		put(new byte[]{}, ":sagittarius:");
		put(new byte[]{}, ":sagittarius:");
		put(new byte[]{}, ":capricorn:");
		put(new byte[]{}, ":capricorn:");
		put(new byte[]{}, ":aquarius:");
		put(new byte[]{}, ":aquarius:");
		put(new byte[]{}, ":pisces:");
		put(new byte[]{}, ":pisces:");
		// Suit keys are plural, as in ":spades:" and ":hearts:", so a singular spelling misses.
		put(new byte[]{}, ":spades:");
		put(new byte[]{}, ":spades:");
		put(new byte[]{}, ":clubs:");
		put(new byte[]{}, ":clubs:");
		put(new byte[]{}, ":hearts:");
		put(new byte[]{}, ":hearts:");
		put(new byte[]{}, ":diamonds:");
		put(new byte[]{}, ":diamonds:");
		// These keys are also stored in pairs, so each lookup yields the second array of its pair.
		put(new byte[]{}, ":hotsprings:");
		put(new byte[]{}, ":hotsprings:");
		put(new byte[]{}, ":recycle:");
		put(new byte[]{}, ":recycle:");
		put(new byte[]{}, ":wheelchair:");
		put(new byte[]{}, ":wheelchair:");
		put(new byte[]{}, ":anchor:");
		put(new byte[]{}, ":anchor:");
		put(new byte[]{}, ":warning:");
		put(new byte[]{}, ":warning:");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		// ":white_circle:" and ":black_circle:" are unrelated to ":red_circle:" and
		// ":large_blue_circle:" further down; each key keeps its own array.
		put(new byte[]{}, ":white_circle:");
		put(new byte[]{}, ":white_circle:");
		put(new byte[]{}, ":black_circle:");
		put(new byte[]{}, ":black_circle:");
		put(new byte[]{}, ":soccer:");
		put(new byte[]{}, ":soccer:");
		put(new byte[]{}, ":baseball:");
		put(new byte[]{}, ":baseball:");
		put(new byte[]{}, ":snowman:");
		put(new byte[]{}, ":snowman:");
		put(new byte[]{}, ":partly_sunny:");
		put(new byte[]{}, ":partly_sunny:");
		// ":ophiuchus:" is put only once, between paired neighbours, so its single array is the
		// one kept.
		put(new byte[]{}, ":ophiuchus:");
		put(new byte[]{}, ":no_entry:");
		put(new byte[]{}, ":no_entry:");
		put(new byte[]{}, ":church:");
		put(new byte[]{}, ":church:");
		put(new byte[]{}, ":fountain:");
		put(new byte[]{}, ":fountain:");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, ":sailboat:");
		put(new byte[]{}, ":sailboat:");
		put(new byte[]{}, ":tent:");
		put(new byte[]{}, ":tent:");
		put(new byte[]{}, ":fuelpump:");
		put(new byte[]{}, ":fuelpump:");
		put(new byte[]{}, ":scissors:");
		put(new byte[]{}, ":scissors:");
		// ":white_check_mark:" appears once. It is a different key from ":heavy_check_mark:" below
		// and ":light_check_mark:" near the end.
		put(new byte[]{}, ":white_check_mark:");
		put(new byte[]{}, ":airplane:");
		put(new byte[]{}, ":airplane:");
		put(new byte[]{}, ":envelope:");
		put(new byte[]{}, ":envelope:");
		// ":fist:" and ":raised_hand:" are single entries. ":raised_hand:" and the later
		// ":raised_hands:" differ by one letter and are separate keys.
		put(new byte[]{}, ":fist:");
		put(new byte[]{}, ":raised_hand:");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, ":pencil2:");
		put(new byte[]{}, ":pencil2:");
		put(new byte[]{}, ":black_nib:");
		put(new byte[]{}, ":black_nib:");
		put(new byte[]{}, ":heavy_check_mark:");
		put(new byte[]{}, ":heavy_check_mark:");
		put(new byte[]{}, ":heavy_multiplication_x:");
		put(new byte[]{}, ":heavy_multiplication_x:");
		// ":sparkles:" is put once, while ":sparkle:" just below is paired; the two differ by a
		// final letter and never share an entry.
		put(new byte[]{}, ":sparkles:");
		put(new byte[]{}, ":eight_spoked_asterisk:");
		put(new byte[]{}, ":eight_spoked_asterisk:");
		put(new byte[]{}, ":eight_pointed_black_star:");
		put(new byte[]{}, ":eight_pointed_black_star:");
		put(new byte[]{}, ":snowflake:");
		put(new byte[]{}, ":snowflake:");
		put(new byte[]{}, ":sparkle:");
		put(new byte[]{}, ":sparkle:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":negative_squared_cross_mark:");
		// The question and exclamation keys are single, apart from ":exclamation:", which is put
		// twice; its second array wins.
		put(new byte[]{}, ":question:");
		put(new byte[]{}, ":grey_question:");
		put(new byte[]{}, ":grey_exclamation:");
		put(new byte[]{}, ":exclamation:");
		put(new byte[]{}, ":exclamation:");
		put(new byte[]{}, ":heart:");
		put(new byte[]{}, ":heart:");
		// The three sign keys are put once each.
		put(new byte[]{}, ":heavy_plus_sign:");
		put(new byte[]{}, ":heavy_minus_sign:");
		put(new byte[]{}, ":heavy_division_sign:");
		
		// The arrow keys below are paired again, so each lookup returns the second array given for
		// its key.
		put(new byte[]{}, ":arrow_right:");
		put(new byte[]{}, ":arrow_right:");
		// ":curly_loop:" is put once and is distinct from ":loop:" much later.
		put(new byte[]{}, ":curly_loop:");
		put(new byte[]{}, ":arrow_heading_up:");
		put(new byte[]{}, ":arrow_heading_up:");
		put(new byte[]{}, ":arrow_heading_down:");
		put(new byte[]{}, ":arrow_heading_down:");
		put(new byte[]{}, ":arrow_left:");
		put(new byte[]{}, ":arrow_left:");
		put(new byte[]{}, ":arrow_up:");
		put(new byte[]{}, ":arrow_up:");
		put(new byte[]{}, ":arrow_down:");
		put(new byte[]{}, ":arrow_down:");
		put(new byte[]{}, ":black_large_square:");
		put(new byte[]{}, ":black_large_square:");
		put(new byte[]{}, ":white_large_square:");
		put(new byte[]{}, ":white_large_square:");
		// ":star:" is paired here; ":star2:" and ":stars:" later are separate single entries.
		put(new byte[]{}, ":star:");
		put(new byte[]{}, ":star:");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, ":wavy_dash:");
		// ":wavy_dash:" is single, while ":part_alternation_mark:" and the keys after it are
		// paired.
		put(new byte[]{}, ":part_alternation_mark:");
		put(new byte[]{}, ":part_alternation_mark:");
		put(new byte[]{}, ":congratulations:");
		put(new byte[]{}, ":congratulations:");
		put(new byte[]{}, ":secret:");
		put(new byte[]{}, ":secret:");
		put(new byte[]{}, ":mahjong:");
		put(new byte[]{}, ":mahjong:");
		// ":black_joker:" is put once.
		put(new byte[]{}, ":black_joker:");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		// ":parking:" is put twice; the second array is kept.
		put(new byte[]{}, ":parking:");
		put(new byte[]{}, ":parking:");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		// ":cool:", ":free:" and ":new:" are single entries, each keeping the array given here.
		put(new byte[]{}, ":cool:");
		put(new byte[]{}, ":free:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":new:");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		// Flag keys put "flag_" before a lowercase two-letter code. Comparison is case-sensitive,
		// so ":flag_US:" or ":FLAG_us:" misses.
		put(new byte[]{}, ":flag_cn:");
		put(new byte[]{}, ":flag_de:");
		put(new byte[]{}, ":flag_es:");
		put(new byte[]{}, ":flag_fr:");
		put(new byte[]{}, ":flag_gb:");
		put(new byte[]{}, ":flag_it:");
		put(new byte[]{}, ":flag_jp:");
		put(new byte[]{}, ":flag_kr:");
		put(new byte[]{}, ":flag_us:");
		put(new byte[]{}, ":flag_ru:");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		// From here on, most keys appear once each, so the array given in each call is the one
		// stored.
		put(new byte[]{}, ":ideograph_advantage:");
		put(new byte[]{}, ":accept:");
		// Weather and sky keys; ":closed_umbrella:" is separate from the earlier paired
		// ":umbrella:".
		put(new byte[]{}, ":cyclone:");
		put(new byte[]{}, ":foggy:");
		put(new byte[]{}, ":closed_umbrella:");
		put(new byte[]{}, ":night_with_stars:");
		put(new byte[]{}, ":sunrise_over_mountains:");
		put(new byte[]{}, ":sunrise:");
		put(new byte[]{}, ":city_dusk:");
		put(new byte[]{}, ":city_sunset:");
		put(new byte[]{}, ":rainbow:");
		put(new byte[]{}, ":bridge_at_night:");
		put(new byte[]{}, ":ocean:");
		put(new byte[]{}, ":volcano:");
		put(new byte[]{}, ":milky_way:");
		put(new byte[]{}, ":earth_asia:");
		// Moon keys are separate strings even when one extends another: ":first_quarter_moon:" and
		// ":first_quarter_moon_with_face:" are two entries.
		put(new byte[]{}, ":new_moon:");
		put(new byte[]{}, ":first_quarter_moon:");
		put(new byte[]{}, ":waxing_gibbous_moon:");
		put(new byte[]{}, ":full_moon:");
		put(new byte[]{}, ":crescent_moon:");
		put(new byte[]{}, ":first_quarter_moon_with_face:");
		put(new byte[]{}, ":star2:");
		put(new byte[]{}, ":stars:");
		// Plant keys, each put once.
		put(new byte[]{}, ":chestnut:");
		put(new byte[]{}, ":seedling:");
		put(new byte[]{}, ":palm_tree:");
		put(new byte[]{}, ":cactus:");
		put(new byte[]{}, ":tulip:");
		put(new byte[]{}, ":cherry_blossom:");
		put(new byte[]{}, ":rose:");
		put(new byte[]{}, ":hibiscus:");
		put(new byte[]{}, ":sunflower:");
		put(new byte[]{}, ":blossom:");
		put(new byte[]{}, ":corn:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":herb:");
		put(new byte[]{}, ":four_leaf_clover:");
		put(new byte[]{}, ":maple_leaf:");
		put(new byte[]{}, ":fallen_leaf:");
		put(new byte[]{}, ":leaves:");
		put(new byte[]{}, ":mushroom:");
		// Fruit and vegetable keys; ":apple:" and ":green_apple:" are separate entries.
		put(new byte[]{}, ":tomato:");
		put(new byte[]{}, ":eggplant:");
		put(new byte[]{}, ":grapes:");
		put(new byte[]{}, ":melon:");
		put(new byte[]{}, ":watermelon:");
		put(new byte[]{}, ":tangerine:");
		put(new byte[]{}, ":banana:");
		put(new byte[]{}, ":pineapple:");
		put(new byte[]{}, ":apple:");
		put(new byte[]{}, ":green_apple:");
		put(new byte[]{}, ":peach:");
		put(new byte[]{}, ":cherries:");
		put(new byte[]{}, ":strawberry:");
		// Food keys, each put once.
		put(new byte[]{}, ":hamburger:");
		put(new byte[]{}, ":pizza:");
		put(new byte[]{}, ":meat_on_bone:");
		put(new byte[]{}, ":poultry_leg:");
		put(new byte[]{}, ":rice_cracker:");
		put(new byte[]{}, ":rice_ball:");
		put(new byte[]{}, ":rice:");
		put(new byte[]{}, ":curry:");
		put(new byte[]{}, ":ramen:");
		put(new byte[]{}, ":spaghetti:");
		put(new byte[]{}, ":bread:");
		put(new byte[]{}, ":fries:");
		put(new byte[]{}, ":sweet_potato:");
		put(new byte[]{}, ":dango:");
		put(new byte[]{}, ":oden:");
		put(new byte[]{}, ":sushi:");
		put(new byte[]{}, ":fried_shrimp:");
		put(new byte[]{}, ":fish_cake:");
		// ":icecream:" and ":ice_cream:" differ only by an underscore. They are two separate keys,
		// each with its own array, and a token must match one spelling exactly.
		put(new byte[]{}, ":icecream:");
		put(new byte[]{}, ":shaved_ice:");
		put(new byte[]{}, ":ice_cream:");
		put(new byte[]{}, ":doughnut:");
		put(new byte[]{}, ":cookie:");
		put(new byte[]{}, ":chocolate_bar:");
		put(new byte[]{}, ":candy:");
		put(new byte[]{}, ":lollipop:");
		put(new byte[]{}, ":custard:");
		put(new byte[]{}, ":honey_pot:");
		put(new byte[]{}, ":cake:");
		put(new byte[]{}, ":bento:");
		put(new byte[]{}, ":stew:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":fork_and_knife:");
		put(new byte[]{}, "");
		// Drink keys; ":beer:" and ":beers:" are separate entries.
		put(new byte[]{}, ":sake:");
		put(new byte[]{}, ":wine_glass:");
		put(new byte[]{}, ":cocktail:");
		put(new byte[]{}, ":tropical_drink:");
		put(new byte[]{}, ":beer:");
		put(new byte[]{}, ":beers:");
		// Celebration keys, each put once.
		put(new byte[]{}, ":ribbon:");
		put(new byte[]{}, ":gift:");
		put(new byte[]{}, ":birthday:");
		put(new byte[]{}, ":jack_o_lantern:");
		put(new byte[]{}, ":christmas_tree:");
		put(new byte[]{}, ":santa:");
		put(new byte[]{}, ":fireworks:");
		put(new byte[]{}, ":sparkler:");
		put(new byte[]{}, ":balloon:");
		put(new byte[]{}, ":tada:");
		put(new byte[]{}, ":confetti_ball:");
		put(new byte[]{}, ":tanabata_tree:");
		put(new byte[]{}, ":crossed_flags:");
		put(new byte[]{}, ":bamboo:");
		put(new byte[]{}, ":dolls:");
		put(new byte[]{}, ":flags:");
		put(new byte[]{}, ":wind_chime:");
		put(new byte[]{}, ":rice_scene:");
		// Keys from ":school_satchel:" to ":fishing_pole_and_fish:" are single entries.
		put(new byte[]{}, ":school_satchel:");
		put(new byte[]{}, ":mortar_board:");
		put(new byte[]{}, ":carousel_horse:");
		put(new byte[]{}, ":ferris_wheel:");
		put(new byte[]{}, ":roller_coaster:");
		put(new byte[]{}, ":fishing_pole_and_fish:");
		// ":microphone:" is distinct from ":microphone2:" and ":microphone2:" is not a repeat;
		// both stay in the map.
		put(new byte[]{}, ":microphone:");
		put(new byte[]{}, ":movie_camera:");
		put(new byte[]{}, ":cinema:");
		put(new byte[]{}, ":headphones:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":tophat:");
		put(new byte[]{}, ":circus_tent:");
		// ":ticket:" and the later ":tickets:" are separate keys.
		put(new byte[]{}, ":ticket:");
		put(new byte[]{}, ":clapper:");
		put(new byte[]{}, ":performing_arts:");
		put(new byte[]{}, ":video_game:");
		put(new byte[]{}, ":dart:");
		put(new byte[]{}, ":slot_machine:");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		// Game and music keys, each put once.
		put(new byte[]{}, ":bowling:");
		put(new byte[]{}, ":flower_playing_cards:");
		put(new byte[]{}, ":musical_note:");
		put(new byte[]{}, ":notes:");
		put(new byte[]{}, ":saxophone:");
		put(new byte[]{}, ":guitar:");
		put(new byte[]{}, ":musical_keyboard:");
		put(new byte[]{}, ":trumpet:");
		put(new byte[]{}, ":violin:");
		put(new byte[]{}, ":musical_score:");
		// Sport keys, each put once.
		put(new byte[]{}, ":running_shirt_with_sash:");
		put(new byte[]{}, ":tennis:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":basketball:");
		put(new byte[]{}, ":checkered_flag:");
		put(new byte[]{}, ":snowboarder:");
		put(new byte[]{}, ":runner:");
		put(new byte[]{}, ":surfer:");
		put(new byte[]{}, ":trophy:");
		put(new byte[]{}, ":football:");
		put(new byte[]{}, ":swimmer:");
		// Building keys; ":post_office:" and the later ":european_post_office:" are separate
		// entries.
		put(new byte[]{}, ":house:");
		put(new byte[]{}, ":house_with_garden:");
		put(new byte[]{}, ":office:");
		put(new byte[]{}, ":post_office:");
		put(new byte[]{}, ":hospital:");
		put(new byte[]{}, ":bank:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":hotel:");
		put(new byte[]{}, ":love_hotel:");
		put(new byte[]{}, ":convenience_store:");
		put(new byte[]{}, ":school:");
		put(new byte[]{}, ":department_store:");
		put(new byte[]{}, ":factory:");
		put(new byte[]{}, ":izakaya_lantern:");
		put(new byte[]{}, ":japanese_castle:");
		put(new byte[]{}, ":european_castle:");
		// Animal keys, each put once in this run.
		put(new byte[]{}, ":snail:");
		put(new byte[]{}, ":snake:");
		put(new byte[]{}, ":racehorse:");
		put(new byte[]{}, ":sheep:");
		put(new byte[]{}, ":monkey:");
		put(new byte[]{}, ":chicken:");
		put(new byte[]{}, ":boar:");
		put(new byte[]{}, ":elephant:");
		put(new byte[]{}, ":octopus:");
		put(new byte[]{}, ":shell:");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, ":beetle:");
		put(new byte[]{}, ":fish:");
		put(new byte[]{}, ":tropical_fish:");
		put(new byte[]{}, ":blowfish:");
		put(new byte[]{}, ":turtle:");
		put(new byte[]{}, ":hatching_chick:");
		put(new byte[]{}, ":baby_chick:");
		put(new byte[]{}, ":hatched_chick:");
		put(new byte[]{}, ":bird:");
		put(new byte[]{}, ":penguin:");
		put(new byte[]{}, ":koala:");
		put(new byte[]{}, ":poodle:");
		put(new byte[]{}, ":camel:");
		put(new byte[]{}, ":dolphin:");
		// ":mouse:", ":mouse2:" and ":mouse-one:" are three separate keys; a hyphen and an
		// underscore are different characters in a key.
		put(new byte[]{}, ":mouse:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":tiger:");
		put(new byte[]{}, ":rabbit:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":dragon_face:");
		put(new byte[]{}, ":whale:");
		put(new byte[]{}, ":horse:");
		put(new byte[]{}, ":monkey_face:");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, ":frog:");
		put(new byte[]{}, ":hamster:");
		put(new byte[]{}, ":wolf:");
		put(new byte[]{}, ":bear:");
		put(new byte[]{}, ":panda_face:");
		put(new byte[]{}, "");
		// Body-part keys; ":lips:" and the later ":lips2:" are separate entries.
		put(new byte[]{}, ":feet:");
		put(new byte[]{}, ":eyes:"); //eyes
		put(new byte[]{}, "");
		put(new byte[]{}, ":nose:");
		put(new byte[]{}, ":lips:");
		put(new byte[]{}, ":tongue:");
		// Hand and pointing keys, each put once.
		put(new byte[]{}, ":point_up_2:");
		put(new byte[]{}, ":point_down:");
		put(new byte[]{}, ":point_left:");
		put(new byte[]{}, ":point_right:");
		put(new byte[]{}, ":punch:");
		put(new byte[]{}, ":wave:");
		put(new byte[]{}, ":ok_hand:");
		put(new byte[]{}, ":thumbsup:");
		put(new byte[]{}, ":thumbsdown:");
		put(new byte[]{}, ":clap:");
		put(new byte[]{}, ":open_hands:");
		// Clothing and accessory keys, each put once.
		put(new byte[]{}, ":crown:");
		put(new byte[]{}, ":womans_hat:"); //Woman's Hat
		put(new byte[]{}, ":eyeglasses:");
		put(new byte[]{}, ":necktie:");
		put(new byte[]{}, ":shirt:");
		put(new byte[]{}, ":jeans:");
		put(new byte[]{}, ":dress:");
		put(new byte[]{}, ":kimono:");
		put(new byte[]{}, ":bikini:");
		put(new byte[]{}, ":womans_clothes:");
		put(new byte[]{}, ":purse:");
		put(new byte[]{}, ":handbag:");
		put(new byte[]{}, ":pouch:");
		put(new byte[]{}, ":mans_shoe:");
		put(new byte[]{}, ":athletic_shoe:");
		put(new byte[]{}, ":high_heel:");
		put(new byte[]{}, ":sandal:");
		put(new byte[]{}, ":boot:");
		put(new byte[]{}, ":footprints:");
		// Person keys; ":bust_in_silhouette:" and the later ":busts_in_silhouette:" are separate
		// entries.
		put(new byte[]{}, ":bust_in_silhouette:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":girl:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":woman:");
		put(new byte[]{}, ":family:");
		put(new byte[]{}, ":couple:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":dancers:");
		put(new byte[]{}, ":bride_with_veil:");
		put(new byte[]{}, ":person_with_blond_hair:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":man_with_turban:");
		put(new byte[]{}, ":older_man:");
		put(new byte[]{}, ":older_woman:");
		put(new byte[]{}, ":baby:");
		put(new byte[]{}, ":construction_worker:");
		put(new byte[]{}, ":princess:");
		put(new byte[]{}, ":japanese_ogre:");
		put(new byte[]{}, ":japanese_goblin:");
		// Keys from ":ghost:" to ":skull:" are single entries.
		put(new byte[]{}, ":ghost:");
		put(new byte[]{}, ":angel:");
		put(new byte[]{}, ":alien:");
		put(new byte[]{}, ":space_invader:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":skull:");
		// From here the calls interleave unrelated keys. Order has no effect on lookups unless a
		// key repeats, since a HashMap does not keep insertion order.
		put(new byte[]{}, ":card_index:");
		put(new byte[]{}, ":information_desk_person:");
		put(new byte[]{}, ":guardsman:");
		put(new byte[]{}, ":dancer:");
		put(new byte[]{}, ":lipstick:");
		put(new byte[]{}, ":nail_care:");
		put(new byte[]{}, ":ledger:");
		put(new byte[]{}, ":massage:");
		put(new byte[]{}, ":notebook:");
		put(new byte[]{}, ":haircut:");
		put(new byte[]{}, ":notebook_with_decorative_cover:");
		put(new byte[]{}, ":barber:");
		put(new byte[]{}, ":closed_book:");
		put(new byte[]{}, ":syringe:");
		put(new byte[]{}, ":book:");
		put(new byte[]{}, ":pill:");
		put(new byte[]{}, ":green_book:");
		// ":kiss:" is distinct from ":kissing:", ":couplekiss:" and the later ":kiss_ww:" and
		// ":kiss_mm:".
		put(new byte[]{}, ":kiss:");
		put(new byte[]{}, ":blue_book:");
		put(new byte[]{}, ":love_letter:");
		put(new byte[]{}, ":orange_book:");
		put(new byte[]{}, ":ring:");
		put(new byte[]{}, ":books:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":name_badge:");
		put(new byte[]{}, ":couplekiss:");
		put(new byte[]{}, ":scroll:");
		put(new byte[]{}, ":bouquet:");
		put(new byte[]{}, ":pencil:");
		put(new byte[]{}, ":couple_with_heart:");
		put(new byte[]{}, ":telephone_receiver:");
		put(new byte[]{}, ":wedding:");
		put(new byte[]{}, ":pager:");
		put(new byte[]{}, "");
		// Heart keys interleaved with other keys, each put once.
		put(new byte[]{}, ":heartbeat:");
		put(new byte[]{}, ":satellite:");
		put(new byte[]{}, ":loudspeaker:");
		put(new byte[]{}, ":broken_heart:");
		put(new byte[]{}, ":mega:");
		put(new byte[]{}, ":outbox_tray:");
		put(new byte[]{}, ":two_hearts:");
		put(new byte[]{}, ":inbox_tray:");
		put(new byte[]{}, ":package:");
		put(new byte[]{}, ":sparkling_heart:");
		// ":e-mail:" contains a hyphen, so only a token with that exact hyphen finds this entry.
		put(new byte[]{}, ":e-mail:");
		put(new byte[]{}, ":incoming_envelope:"); //Incoming Envelope
		put(new byte[]{}, ":heartpulse:");
		put(new byte[]{}, ":envelope_with_arrow:");
		put(new byte[]{}, ":mailbox_closed:");
		put(new byte[]{}, ":cupid:");
		put(new byte[]{}, ":mailbox:");
		put(new byte[]{}, ":postbox:");
		put(new byte[]{}, ":blue_heart:");
		put(new byte[]{}, ":newspaper:");
		// Phone-related keys, each put once.
		put(new byte[]{}, ":iphone:");
		put(new byte[]{}, ":green_heart:");
		put(new byte[]{}, ":calling:");
		put(new byte[]{}, ":vibration_mode:"); //Vibration Mode
		put(new byte[]{}, ":yellow_heart:");
		put(new byte[]{}, ":mobile_phone_off:");
		put(new byte[]{}, ":signal_strength:");
		put(new byte[]{}, ":purple_heart:");
		put(new byte[]{}, ":camera:");
		put(new byte[]{}, ":video_camera:");
		put(new byte[]{}, ":gift_heart:");
		put(new byte[]{}, "");
		// Keys from ":radio:" to ":electric_plug:" are single entries.
		put(new byte[]{}, ":radio:");
		put(new byte[]{}, ":revolving_hearts:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":arrows_clockwise:");
		put(new byte[]{}, ":heart_decoration:");
		put(new byte[]{}, ":loud_sound:");
		put(new byte[]{}, ":battery:");
		put(new byte[]{}, ":diamond_shape_with_a_dot_inside:");
		put(new byte[]{}, ":electric_plug:");
		put(new byte[]{}, "");
		// Keys from ":bulb:" to ":unlock:" are single entries.
		put(new byte[]{}, ":bulb:");
		put(new byte[]{}, ":mag_right:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":anger:");
		put(new byte[]{}, ":closed_lock_with_key:");
		put(new byte[]{}, ":key:");
		put(new byte[]{}, ":bomb:");
		put(new byte[]{}, ":lock:");
		put(new byte[]{}, ":unlock:");
		put(new byte[]{}, "");
		// ":bell:" is separate from ":no_bell:" and ":ringing_bell:" later.
		put(new byte[]{}, ":bell:");
		put(new byte[]{}, ":bookmark:");
		put(new byte[]{}, ":boom:"); //Collision Symbol
		put(new byte[]{}, ":link:"); //Link Symbol
		put(new byte[]{}, ":radio_button:"); //Radio Button
		put(new byte[]{}, ":sweat_drops:"); //Splashing Sweat Symbol
		// Short word keys such as ":back:", ":end:", ":soon:" and ":top:" are matched only as the
		// whole colon-wrapped string.
		put(new byte[]{}, ":back:");
		put(new byte[]{}, ":end:");
		put(new byte[]{}, ":droplet:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":soon:");
		put(new byte[]{}, ":dash:");
		put(new byte[]{}, ":top:");
		put(new byte[]{}, ":underage:");
		put(new byte[]{}, ":poop:");
		// Some keys include digits, such as ":keycap_ten:", ":100:" and ":1234:"; they are plain
		// strings like any other key.
		put(new byte[]{}, ":keycap_ten:");
		put(new byte[]{}, ":muscle:");
		put(new byte[]{}, ":capital_abcd:");
		put(new byte[]{}, ":abcd:");
		put(new byte[]{}, ":dizzy:");
		put(new byte[]{}, ":1234:");
		put(new byte[]{}, ":symbols:");
		put(new byte[]{}, ":speech_balloon:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":fire:");
		put(new byte[]{}, ":white_flower:");
		put(new byte[]{}, ":flashlight:");
		put(new byte[]{}, ":wrench:");
		put(new byte[]{}, ":100:");
		put(new byte[]{}, ":hammer:");
		put(new byte[]{}, ":nut_and_bolt:");
		// Money-related keys, each put once.
		put(new byte[]{}, ":moneybag:");
		put(new byte[]{}, ":knife:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":currency_exchange:");
		put(new byte[]{}, ":crystal_ball:");
		put(new byte[]{}, ":heavy_dollar_sign:");
		put(new byte[]{}, ":six_pointed_star:");
		put(new byte[]{}, ":credit_card:");
		put(new byte[]{}, ":beginner:");
		put(new byte[]{}, ":trident:");
		put(new byte[]{}, "");
		// Button, circle and diamond keys, each put once.
		put(new byte[]{}, ":black_square_button:");
		put(new byte[]{}, ":white_square_button:");
		put(new byte[]{}, ":dollar:");
		put(new byte[]{}, ":red_circle:");
		put(new byte[]{}, ":large_blue_circle:");
		put(new byte[]{}, ":money_with_wings:");
		put(new byte[]{}, ":large_orange_diamond:");
		put(new byte[]{}, ":large_blue_diamond:");
		put(new byte[]{}, ":chart:");
		put(new byte[]{}, ":small_orange_diamond:");
		put(new byte[]{}, ":small_blue_diamond:");
		put(new byte[]{}, ":seat:");
		put(new byte[]{}, ":small_red_triangle:");
		put(new byte[]{}, ":small_red_triangle_down:");
		put(new byte[]{}, ":computer:");
		put(new byte[]{}, ":arrow_up_small:");
		put(new byte[]{}, ":briefcase:");
		put(new byte[]{}, ":arrow_down_small:");
		// Hour keys run from ":clock1:" to ":clock12:", interleaved with other keys. ":clock1:",
		// ":clock10:" and ":clock130:" never interfere, because HashMap lookup compares whole
		// strings.
		put(new byte[]{}, ":clock1:");
		put(new byte[]{}, ":minidisc:");
		put(new byte[]{}, ":clock2:");
		put(new byte[]{}, ":floppy_disk:");
		put(new byte[]{}, ":clock3:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":clock4:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":clock5:");
		put(new byte[]{}, ":clock6:");
		put(new byte[]{}, ":file_folder:");
		put(new byte[]{}, ":clock7:");
		put(new byte[]{}, ":clock8:");
		put(new byte[]{}, ":open_file_folder:");
		put(new byte[]{}, ":clock9:");
		put(new byte[]{}, ":clock10:");
		put(new byte[]{}, ":page_with_curl:");
		put(new byte[]{}, ":clock11:");
		put(new byte[]{}, ":clock12:");
		put(new byte[]{}, ":page_facing_up:"); //Page Facing Up
		put(new byte[]{}, "");
		// Landmark and calendar keys; ":calendar:" is separate from ":calendar_spiral:" near the
		// end.
		put(new byte[]{}, ":tokyo_tower:");
		put(new byte[]{}, ":date:");
		put(new byte[]{}, ":statue_of_liberty:");
		put(new byte[]{}, ":japan:");
		put(new byte[]{}, ":calendar:");
		put(new byte[]{}, "");
		// Face keys interleaved with chart and office keys, each put once.
		put(new byte[]{}, ":grin:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":smiley:");
		put(new byte[]{}, ":chart_with_upwards_trend:");
		put(new byte[]{}, ":smile:");
		put(new byte[]{}, ":sweat_smile:");
		put(new byte[]{}, ":chart_with_downwards_trend:");
		put(new byte[]{}, ":laughing:");
		put(new byte[]{}, ":wink:");
		put(new byte[]{}, ":bar_chart:");
		put(new byte[]{}, ":blush:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":clipboard:");
		put(new byte[]{}, ":relieved:");
		put(new byte[]{}, ":heart_eyes:");
		put(new byte[]{}, ":pushpin:");
		put(new byte[]{}, ":smirk:");
		put(new byte[]{}, ":unamused:");
		put(new byte[]{}, ":round_pushpin:");
		put(new byte[]{}, ":sweat:");
		put(new byte[]{}, ":pensive:");
		put(new byte[]{}, ":paperclip:");
		put(new byte[]{}, ":confounded:");
		put(new byte[]{}, ":kissing_heart:");
		put(new byte[]{}, ":straight_ruler:");
		put(new byte[]{}, ":kissing_closed_eyes:");
		put(new byte[]{}, ":stuck_out_tongue_winking_eye:");
		put(new byte[]{}, ":triangular_ruler:");
		put(new byte[]{}, ":stuck_out_tongue_closed_eyes:");
		// Keys from ":disappointed:" to ":tired_face:" are single entries.
		put(new byte[]{}, ":disappointed:");
		put(new byte[]{}, ":bookmark_tabs:"); //Bookmark Tabs
		put(new byte[]{}, ":angry:");
		put(new byte[]{}, ":rage:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":persevere:");
		put(new byte[]{}, ":triumph:");
		put(new byte[]{}, ":disappointed_relieved:");
		put(new byte[]{}, ":fearful:");
		put(new byte[]{}, ":weary:");
		put(new byte[]{}, ":sleepy:");
		put(new byte[]{}, ":tired_face:");
		put(new byte[]{}, "");
		// Keys from ":cold_sweat:" to ":mask:" are single entries.
		put(new byte[]{}, ":cold_sweat:");
		put(new byte[]{}, ":scream:");
		put(new byte[]{}, ":astonished:");
		put(new byte[]{}, ":flushed:");
		put(new byte[]{}, ":dizzy_face:");
		put(new byte[]{}, ":mask:"); //Face with Medical Mask
		// Cat-face keys; ":smile_cat:" and ":smile:" are separate entries.
		put(new byte[]{}, ":smile_cat:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":smiley_cat:");
		put(new byte[]{}, ":heart_eyes_cat:");
		put(new byte[]{}, ":smirk_cat:");
		put(new byte[]{}, ":kissing_cat:");
		put(new byte[]{}, ":pouting_cat:");
		put(new byte[]{}, ":crying_cat_face:");
		put(new byte[]{}, ":scream_cat:");
		// Gesture keys; ":raising_hand:" and ":raised_hands:" are two separate keys.
		put(new byte[]{}, ":no_good:");
		put(new byte[]{}, ":ok_woman:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":see_no_evil:");
		put(new byte[]{}, ":hear_no_evil:");
		put(new byte[]{}, ":speak_no_evil:");
		put(new byte[]{}, ":raising_hand:");
		put(new byte[]{}, ":raised_hands:");
		put(new byte[]{}, ":person_frowning:");
		put(new byte[]{}, ":person_with_pouting_face:");
		put(new byte[]{}, ":pray:");
		// Transport keys, each put once.
		put(new byte[]{}, ":rocket:");
		put(new byte[]{}, ":railway_car:");
		put(new byte[]{}, ":bullettrain_side:");
		put(new byte[]{}, ":bullettrain_front:");
		put(new byte[]{}, ":metro:");
		put(new byte[]{}, ":station:");
		put(new byte[]{}, ":bus:");
		put(new byte[]{}, ":busstop:");
		put(new byte[]{}, ":ambulance:");
		put(new byte[]{}, ":fire_engine:");
		put(new byte[]{}, ":police_car:");
		put(new byte[]{}, ":taxi:");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, ":truck:");
		put(new byte[]{}, ":ship:");
		put(new byte[]{}, ":speedboat:");
		put(new byte[]{}, ":traffic_light:");
		put(new byte[]{}, ":construction:");
		put(new byte[]{}, ":rotating_light:");
		put(new byte[]{}, ":triangular_flag_on_post:");
		// Sign and facility keys; ":no_entry_sign:" is separate from the earlier paired
		// ":no_entry:".
		put(new byte[]{}, ":door:");
		put(new byte[]{}, ":no_entry_sign:");
		put(new byte[]{}, ":smoking:");
		put(new byte[]{}, ":no_smoking:");
		put(new byte[]{}, ":bike:");
		put(new byte[]{}, ":walking:");
		put(new byte[]{}, ":mens:");
		put(new byte[]{}, ":womens:");
		put(new byte[]{}, ":restroom:");
		put(new byte[]{}, ":baby_symbol:");
		put(new byte[]{}, ":toilet:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":bath:");
		// Face keys, each put once.
		put(new byte[]{}, ":grinning:");
		put(new byte[]{}, ":innocent:");
		put(new byte[]{}, ":smiling_imp:");
		put(new byte[]{}, ":sunglasses:");
		put(new byte[]{}, ":neutral_face:");
		put(new byte[]{}, ":expressionless:");
		put(new byte[]{}, ":confused:");
		put(new byte[]{}, ":kissing:");
		put(new byte[]{}, ":kissing_smiling_eyes:");
		put(new byte[]{}, ":stuck_out_tongue:");
		put(new byte[]{}, ":worried:");
		put(new byte[]{}, ":frowning:");
		put(new byte[]{}, ":anguished:");
		put(new byte[]{}, ":grimacing:");
		put(new byte[]{}, ":open_mouth:");
		put(new byte[]{}, ":hushed:");
		put(new byte[]{}, ":sleeping:");
		put(new byte[]{}, ":no_mouth:");
		// Further transport keys; the ":oncoming_" keys are distinct from their plain
		// counterparts, such as ":bus:" and ":taxi:".
		put(new byte[]{}, ":helicopter:");
		put(new byte[]{}, ":steam_locomotive:");
		put(new byte[]{}, ":train2:");
		put(new byte[]{}, ":light_rail:");
		put(new byte[]{}, ":tram:");
		put(new byte[]{}, ":oncoming_bus:");
		put(new byte[]{}, ":trolleybus:");
		put(new byte[]{}, ":minibus:");
		put(new byte[]{}, ":oncoming_police_car:");
		put(new byte[]{}, ":oncoming_taxi:");
		put(new byte[]{}, ":oncoming_automobile:");
		put(new byte[]{}, ":articulated_lorry:");
		put(new byte[]{}, ":tractor:");
		put(new byte[]{}, ":monorail:");
		put(new byte[]{}, ":mountain_railway:");
		put(new byte[]{}, ":suspension_railway:");
		put(new byte[]{}, ":mountain_cableway:");
		put(new byte[]{}, ":aerial_tramway:");
		put(new byte[]{}, ":rowboat:");
		put(new byte[]{}, ":vertical_traffic_light:");
		// Sign keys; ":non-potable_water:" mixes a hyphen and an underscore and must be matched
		// exactly.
		put(new byte[]{}, ":put_litter_in_its_place:");
		put(new byte[]{}, ":do_not_litter:");
		put(new byte[]{}, ":potable_water:");
		put(new byte[]{}, ":non-potable_water:"); //Non-Potable Water Symbol
		put(new byte[]{}, ":no_bicycles:");
		put(new byte[]{}, ":bicyclist:");
		put(new byte[]{}, ":mountain_bicyclist:");
		put(new byte[]{}, ":no_pedestrians:");
		put(new byte[]{}, ":children_crossing:");
		put(new byte[]{}, ":shower:");
		put(new byte[]{}, ":bathtub:");
		put(new byte[]{}, ":passport_control:");
		put(new byte[]{}, ":customs:");
		put(new byte[]{}, ":baggage_claim:");
		put(new byte[]{}, ":left_luggage:");
		// Globe and moon keys, each put once.
		put(new byte[]{}, ":earth_africa:");
		put(new byte[]{}, ":earth_americas:");
		put(new byte[]{}, ":globe_with_meridians:");
		put(new byte[]{}, ":waxing_crescent_moon:");
		put(new byte[]{}, ":waning_gibbous_moon:");
		put(new byte[]{}, ":last_quarter_moon:");
		put(new byte[]{}, ":waning_crescent_moon:");
		put(new byte[]{}, ":new_moon_with_face:");
		put(new byte[]{}, ":last_quarter_moon_with_face:");
		put(new byte[]{}, ":full_moon_with_face:"); //Full Moon with Face
		put(new byte[]{}, ":sun_with_face:");
		put(new byte[]{}, ":evergreen_tree:"); //Evergreen Tree
		put(new byte[]{}, ":deciduous_tree:"); //Deciduous Tree
		// Keys from ":lemon:" to ":european_post_office:" are single entries.
		put(new byte[]{}, ":lemon:");
		put(new byte[]{}, ":pear:"); //Pear
		put(new byte[]{}, ":baby_bottle:"); //Baby Bottle
		put(new byte[]{}, ":horse_racing:");
		put(new byte[]{}, ":rugby_football:");
		put(new byte[]{}, ":european_post_office:"); //European Post Office
		put(new byte[]{}, "");
		// Numbered animal keys such as ":mouse2:", ":tiger2:" and ":whale2:" are separate from the
		// unnumbered keys put earlier.
		put(new byte[]{}, ":mouse2:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":water_buffalo:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":tiger2:");
		put(new byte[]{}, ":leopard:");
		put(new byte[]{}, ":rabbit2:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":dragon:");
		put(new byte[]{}, ":crocodile:");
		put(new byte[]{}, ":whale2:");
		put(new byte[]{}, ":ram:");
		put(new byte[]{}, ":goat:"); //Goat
		// Keys from ":rooster:" to ":two_women_holding_hands:" are single entries.
		put(new byte[]{}, ":rooster:");
		put(new byte[]{}, "");
		put(new byte[]{}, "");
		put(new byte[]{}, ":dromedary_camel:"); //Dromedary Camel
		put(new byte[]{}, ":busts_in_silhouette:"); //Busts in Silhouette
		put(new byte[]{}, ":two_men_holding_hands:"); //Two Men Holding Hands
		put(new byte[]{}, ":two_women_holding_hands:"); //Two Women Holding Hands
		// ":thought_balloon:" is separate from ":thought_left:" and ":thought_right:" near the
		// end.
		put(new byte[]{}, ":thought_balloon:");
		// Currency keys ":euro:" and ":pound:", each put once.
		put(new byte[]{}, ":euro:");
		put(new byte[]{}, ":pound:");
		put(new byte[]{}, ":mailbox_with_mail:"); //Mailbox with Mail
		put(new byte[]{}, ":mailbox_with_no_mail:"); //Mailbox with No Mail
		put(new byte[]{}, ":postal_horn:"); //Postal Horn
		put(new byte[]{}, ":no_mobile_phones:"); //No Mobile Phones
		put(new byte[]{}, ":twisted_rightwards_arrows:"); //Twisted Rightwards Arrows
		// Repeat, brightness and sound keys, each put once.
		put(new byte[]{}, ":repeat:");
		put(new byte[]{}, ":repeat_one:");
		put(new byte[]{}, ":arrows_counterclockwise:");
		put(new byte[]{}, ":low_brightness:");
		put(new byte[]{}, ":high_brightness:");
		put(new byte[]{}, ":mute:");
		put(new byte[]{}, ":sound:");
		put(new byte[]{}, ":no_bell:");
		put(new byte[]{}, ":microscope:"); //Microscope
		put(new byte[]{}, ":telescope:");
		// The half-hour clock keys from ":clock130:" to ":clock1230:" add twelve entries, separate
		// from the hourly ":clock1:" to ":clock12:" keys.
		put(new byte[]{}, ":clock130:"); //Clock Face One-Thirty
		put(new byte[]{}, ":clock230:"); //Clock Face Two-Thirty
		put(new byte[]{}, ":clock330:"); //Clock Face Three-Thirty
		put(new byte[]{}, ":clock430:"); //Clock Face Four-Thirty
		put(new byte[]{}, ":clock530:"); //Clock Face Five-Thirty
		put(new byte[]{}, ":clock630:"); //Clock Face Six-Thirty
		put(new byte[]{}, ":clock730:"); //Clock Face Seven-Thirty
		put(new byte[]{}, ":clock830:"); //Clock Face Eight-Thirty
		put(new byte[]{}, ":clock930:"); //Clock Face Nine-Thirty
		put(new byte[]{}, ":clock1030:"); //Clock Face Ten-Thirty
		put(new byte[]{}, ":clock1130:"); //Clock Face Eleven-Thirty
		put(new byte[]{}, ":clock1230:"); //Clock Face Twelve-Thirty
		// ":speaker:", ":train:" and ":loop:" are single entries, separate from ":loudspeaker:",
		// ":train2:" and ":curly_loop:".
		put(new byte[]{}, ":speaker:"); //Speaker
		put(new byte[]{}, ":train:"); //Train
		put(new byte[]{}, ":loop:"); //Double Curly Loop
		// A long run of flag keys in the same "flag_" plus lowercase code form, each put once
		// here.
		put(new byte[]{}, ":flag_af:"); //Flag for Afghanistan
		put(new byte[]{}, ":flag_al:"); //Flag for Albania
		put(new byte[]{}, ":flag_dz:"); //Flag for Algeria
		put(new byte[]{}, ":flag_ad:"); //Flag for Andorra
		put(new byte[]{}, ":flag_ao:"); //Flag for Angola
		put(new byte[]{}, ":flag_ag:"); //Flag for Antigua & Barbuda
		put(new byte[]{}, ":flag_ar:"); //Flag for Argentina
		put(new byte[]{}, ":flag_am:"); //Flag for Armenia
		put(new byte[]{}, ":flag_au:"); //Flag for Australia
		put(new byte[]{}, ":flag_at:"); //Flag for Austria
		put(new byte[]{}, ":flag_az:"); //Flag for Azerbaijan
		put(new byte[]{}, ":flag_bs:"); //Flag for The Bahamas
		put(new byte[]{}, ":flag_bh:"); //Flag for Bahrain
		put(new byte[]{}, ":flag_bd:"); //Flag for Bangladesh
		put(new byte[]{}, ":flag_bb:"); //Flag for Barbados
		put(new byte[]{}, ":flag_by:"); //Flag for Belarus
		put(new byte[]{}, ":flag_be:"); //Flag for Belgium
		put(new byte[]{}, ":flag_bz:"); //Flag for Belize
		put(new byte[]{}, ":flag_bj:"); //Flag for Benin
		put(new byte[]{}, ":flag_bt:"); //Flag for Bhutan
		put(new byte[]{}, ":flag_bo:"); //Flag for Bolivia
		put(new byte[]{}, ":flag_ba:"); //Flag for Bosnia & Herzegovina
		put(new byte[]{}, ":flag_bw:"); //Flag for Botswana
		put(new byte[]{}, ":flag_br:"); //Flag for Brazil
		put(new byte[]{}, ":flag_bn:"); //Flag for Brunei
		put(new byte[]{}, ":flag_bg:"); //Flag for Bulgaria
		put(new byte[]{}, ":flag_bf:"); //Flag for Burkina Faso
		put(new byte[]{}, ":flag_bi:"); //Flag for Burundi
		put(new byte[]{}, ":flag_kh:"); //Flag for Cambodia
		put(new byte[]{}, ":flag_cm:"); //Flag for Cameroon
		put(new byte[]{}, ":flag_ca:"); //Flag for Canada
		put(new byte[]{}, ":flag_cv:"); //Flag for Cape Verde
		put(new byte[]{}, ":flag_cf:"); //Flag for Central African Republic
		put(new byte[]{}, ":flag_td:"); //Flag for Chad
		put(new byte[]{}, ":flag_cl:"); //Flag for Chile
		put(new byte[]{}, ":flag_co:"); //Flag for Colombia
		put(new byte[]{}, ":flag_km:"); //Flag for The Comoros
		put(new byte[]{}, ":flag_cr:"); //Flag for Costa Rica
		put(new byte[]{}, ":flag_ci:"); //Flag for Côte d’Ivoire
		put(new byte[]{}, ":flag_hr:"); //Flag for Croatia
		put(new byte[]{}, ":flag_cu:"); //Flag for Cuba
		put(new byte[]{}, ":flag_cy:"); //Flag for Cyprus
		put(new byte[]{}, ":flag_cz:"); //Flag for Czech Republic
		put(new byte[]{}, ":flag_cd:"); //Flag for Congo - Kinshasa
		put(new byte[]{}, ":flag_dk:"); //Flag for Denmark
		put(new byte[]{}, ":flag_dj:"); //Flag for Djibouti
		put(new byte[]{}, ":flag_dm:"); //Flag for Dominica
		put(new byte[]{}, ":flag_do:"); //Flag for Dominican Republic
		// Flag keys here follow the same single-entry form.
		put(new byte[]{}, ":flag_tl:"); //Flag for East Timor
		put(new byte[]{}, ":flag_ec:"); //Flag for Ecuador
		put(new byte[]{}, ":flag_eg:"); //Flag for Egypt
		put(new byte[]{}, ":flag_sv:"); //Flag for El Salvador
		put(new byte[]{}, ":flag_gq:"); //Flag for Equatorial Guinea
		put(new byte[]{}, ":flag_er:"); //Flag for Eritrea
		put(new byte[]{}, ":flag_ee:"); //Flag for Estonia
		put(new byte[]{}, ":flag_et:"); //Flag for Ethiopia
		put(new byte[]{}, ":flag_fj:"); //Flag for Fiji
		put(new byte[]{}, ":flag_fi:"); //Flag for Finland
		put(new byte[]{}, ":flag_ga:"); //Flag for Gabon
		put(new byte[]{}, ":flag_gm:"); //Flag for The Gambia
		put(new byte[]{}, ":flag_ge:"); //Flag for Georgia
		put(new byte[]{}, ":flag_gh:"); //Flag for Ghana
		put(new byte[]{}, ":flag_gr:"); //Flag for Greece
		put(new byte[]{}, ":flag_gd:"); //Flag for Grenada
		put(new byte[]{}, ":flag_gt:"); //Flag for Guatemala
		put(new byte[]{}, ":flag_gn:"); //Flag for Guinea
		put(new byte[]{}, ":flag_gw:"); //Flag for Guinea-Bissau
		put(new byte[]{}, ":flag_gy:"); //Flag for Guyana
		put(new byte[]{}, ":flag_ht:"); //Flag for Haiti
		put(new byte[]{}, ":flag_hn:"); //Flag for Honduras
		put(new byte[]{}, ":flag_hu:"); //Flag for Hungary
		put(new byte[]{}, ":flag_is:"); //Flag for Iceland
		put(new byte[]{}, ":flag_in:"); //Flag for India
		put(new byte[]{}, ":flag_id:"); //Flag for Indonesia
		put(new byte[]{}, ":flag_ir:"); //Flag for Iran
		put(new byte[]{}, ":flag_iq:"); //Flag for Iraq
		put(new byte[]{}, ":flag_ie:"); //Flag for Ireland
		put(new byte[]{}, ":flag_il:"); //Flag for Israel
		put(new byte[]{}, ":flag_jm:"); //Flag for Jamaica
		put(new byte[]{}, ":flag_jo:"); //Flag for Jordan
		put(new byte[]{}, ":flag_kz:"); //Flag for Kazakhstan
		put(new byte[]{}, ":flag_ke:"); //Flag for Kenya
		put(new byte[]{}, ":flag_ki:"); //Flag for Kiribati
		put(new byte[]{}, ":flag_xk:"); //Flag for Kosovo
		put(new byte[]{}, ":flag_kw:"); //Flag for Kuwait
		put(new byte[]{}, ":flag_kg:"); //Flag for Kyrgyzstan
		put(new byte[]{}, ":flag_la:"); //Flag for Laos
		put(new byte[]{}, ":flag_lv:"); //Flag for Latvia
		put(new byte[]{}, ":flag_lb:"); //Flag for Lebanon
		put(new byte[]{}, ":flag_ls:"); //Flag for Lesotho
		put(new byte[]{}, ":flag_lr:"); //Flag for Liberia
		put(new byte[]{}, ":flag_ly:"); //Flag for Libya
		put(new byte[]{}, ":flag_li:"); //Flag for Liechtenstein
		put(new byte[]{}, ":flag_lt:"); //Flag for Lithuania
		put(new byte[]{}, ":flag_lu:"); //Flag for Luxembourg
		put(new byte[]{}, ":flag_mk:"); //Flag for Macedonia
		put(new byte[]{}, ":flag_mg:"); //Flag for Madagascar
		put(new byte[]{}, ":flag_mw:"); //Flag for Malawi
		put(new byte[]{}, ":flag_my:"); //Flag for Malaysia
		put(new byte[]{}, ":flag_mv:"); //Flag for Maldives
		put(new byte[]{}, ":flag_ml:"); //Flag for Mali
		put(new byte[]{}, ":flag_mt:"); //Flag for Malta
		// Flag keys continue in the same form, each stored once.
		put(new byte[]{}, ":flag_mh:"); //Flag for Marshall Islands
		put(new byte[]{}, ":flag_mr:"); //Flag for Mauritania
		put(new byte[]{}, ":flag_mu:"); //Flag for Mauritius
		put(new byte[]{}, ":flag_mx:"); //Flag for Mexico
		put(new byte[]{}, ":flag_fm:"); //Flag for Micronesia
		put(new byte[]{}, ":flag_md:"); //Flag for Moldova
		put(new byte[]{}, ":flag_mc:"); //Flag for Monaco
		put(new byte[]{}, ":flag_mn:"); //Flag for Mongolia
		put(new byte[]{}, ":flag_me:"); //Flag for Montenegro
		put(new byte[]{}, ":flag_ma:"); //Flag for Morocco
		put(new byte[]{}, ":flag_mz:"); //Flag for Mozambique
		put(new byte[]{}, ":flag_mm:"); //Flag for Myanmar
		put(new byte[]{}, ":flag_na:"); //Flag for Namibia
		put(new byte[]{}, ":flag_nr:"); //Flag for Nauru
		put(new byte[]{}, ":flag_np:"); //Flag for Nepal
		put(new byte[]{}, ":flag_nl:"); //Flag for Netherlands
		put(new byte[]{}, ":flag_nz:"); //Flag for New Zealand
		put(new byte[]{}, ":flag_ni:"); //Flag for Nicaragua
		put(new byte[]{}, ":flag_ne:"); //Flag for Niger
		put(new byte[]{}, ":flag_ng:"); //Flag for Nigeria
		put(new byte[]{}, ":flag_kp:"); //Flag for North Korea
		put(new byte[]{}, ":flag_no:"); //Flag for Norway
		put(new byte[]{}, ":flag_om:"); //Flag for Oman
		put(new byte[]{}, ":flag_pk:"); //Flag for Pakistan
		put(new byte[]{}, ":flag_pw:"); //Flag for Palau
		put(new byte[]{}, ":flag_pa:"); //Flag for Panama
		put(new byte[]{}, ":flag_pg:"); //Flag for Papua New Guinea
		put(new byte[]{}, ":flag_py:"); //Flag for Paraguay
		put(new byte[]{}, ":flag_pe:"); //Flag for Peru
		put(new byte[]{}, ":flag_ph:"); //Flag for Philippines
		put(new byte[]{}, ":flag_pl:"); //Flag for Poland
		put(new byte[]{}, ":flag_pt:"); //Flag for Portugal
		put(new byte[]{}, ":flag_qa:"); //Flag for Qatar
		put(new byte[]{}, ":flag_tw:"); //Flag for Taiwan
		put(new byte[]{}, ":flag_cg:"); //Flag for Congo - Brazzaville
		put(new byte[]{}, ":flag_ro:"); //Flag for Romania
		put(new byte[]{}, ":flag_rw:"); //Flag for Rwanda
		put(new byte[]{}, ":flag_kn:"); //Flag for St. Kitts & Nevis
		put(new byte[]{}, ":flag_lc:"); //Flag for St. Lucia
		put(new byte[]{}, ":flag_vc:"); //Flag for St. Vincent & Grenadines
		put(new byte[]{}, ":flag_ws:"); //Flag for Samoa
		put(new byte[]{}, ":flag_sm:"); //Flag for San Marino
		put(new byte[]{}, ":flag_st:"); //Flag for São Tomé & Príncipe
		put(new byte[]{}, ":flag_sa:"); //Flag for Saudi Arabia
		put(new byte[]{}, ":flag_sn:"); //Flag for Senegal
		put(new byte[]{}, ":flag_rs:"); //Flag for Serbia
		put(new byte[]{}, ":flag_sc:"); //Flag for Seychelles
		put(new byte[]{}, ":flag_sl:"); //Flag for Sierra Leone
		put(new byte[]{}, ":flag_sg:"); //Flag for Singapore
		put(new byte[]{}, ":flag_sk:"); //Flag for Slovakia
		put(new byte[]{}, ":flag_si:"); //Flag for Slovenia
		put(new byte[]{}, ":flag_sb:"); //Flag for Solomon Islands
		put(new byte[]{}, ":flag_so:"); //Flag for Somalia
		put(new byte[]{}, ":flag_za:"); //Flag for South Africa
		put(new byte[]{}, ":flag_lk:"); //Flag for Sri Lanka
		put(new byte[]{}, ":flag_sd:"); //Flag for Sudan
		put(new byte[]{}, ":flag_sr:"); //Flag for Suriname
		put(new byte[]{}, ":flag_sz:"); //Flag for Swaziland
		put(new byte[]{}, ":flag_se:"); //Flag for Sweden
		put(new byte[]{}, ":flag_ch:"); //Flag for Switzerland
		put(new byte[]{}, ":flag_sy:"); //Flag for Syria
		put(new byte[]{}, ":flag_tj:"); //Flag for Tajikistan
		put(new byte[]{}, ":flag_tz:"); //Flag for Tanzania
		put(new byte[]{}, ":flag_th:"); //Flag for Thailand
		put(new byte[]{}, ":flag_tg:"); //Flag for Togo
		put(new byte[]{}, ":flag_to:"); //Flag for Tonga
		put(new byte[]{}, ":flag_tt:"); //Flag for Trinidad & Tobago
		put(new byte[]{}, ":flag_tn:"); //Flag for Tunisia
		put(new byte[]{}, ":flag_tr:"); //Flag for Turkey
		put(new byte[]{}, ":flag_tm:"); //Flag for Turkmenistan
		put(new byte[]{}, ":flag_tv:"); //Flag for Tuvalu
		put(new byte[]{}, ":flag_ug:"); //Flag for Uganda
		put(new byte[]{}, ":flag_ua:"); //Flag for Ukraine
		put(new byte[]{}, ":flag_ae:"); //Flag for United Arab Emirates
		put(new byte[]{}, ":flag_uy:"); //Flag for Uruguay
		put(new byte[]{}, ":flag_uz:"); //Flag for Uzbekistan
		put(new byte[]{}, ":flag_vu:"); //Flag for Vanuatu
		put(new byte[]{}, ":flag_va:"); //Flag for Vatican City
		put(new byte[]{}, ":flag_ve:"); //Flag for Venezuela
		put(new byte[]{}, ":flag_vn:"); //Flag for Vietnam
		put(new byte[]{}, ":flag_eh:"); //Flag for Western Sahara
		put(new byte[]{}, ":flag_ye:"); //Flag for Yemen
		put(new byte[]{}, ":flag_zm:"); //Flag for Zambia
		put(new byte[]{}, ":flag_zw:"); //Flag for Zimbabwe
		// Flag keys here follow the same lowercase code form.
		put(new byte[]{}, ":flag_pr:"); //Flag for Puerto Rico
		put(new byte[]{}, ":flag_ky:"); //Flag for Cayman Islands
		put(new byte[]{}, ":flag_bm:"); //Flag for Bermuda
		put(new byte[]{}, ":flag_pf:"); //Flag for French Polynesia
		put(new byte[]{}, ":flag_ps:"); //Flag for Palestinian Territories
		put(new byte[]{}, ":flag_nc:"); //Flag for New Caledonia
		put(new byte[]{}, ":flag_sh:"); //Flag for St. Helena
		put(new byte[]{}, ":flag_aw:"); //Flag for Aruba
		put(new byte[]{}, ":flag_vi:"); //Flag for U.S. Virgin Islands
		put(new byte[]{}, ":flag_hk:"); //Flag for Hong Kong
		put(new byte[]{}, ":flag_ac:"); //Flag for Ascension Island
		put(new byte[]{}, ":flag_ms:"); //Flag for Montserrat
		put(new byte[]{}, ":flag_gu:"); //Flag for Guam
		put(new byte[]{}, ":flag_gl:"); //Flag for Greenland
		put(new byte[]{}, ":flag_nu:"); //Flag for Niue
		put(new byte[]{}, ":flag_wf:"); //Flag for Wallis & Futuna
		put(new byte[]{}, ":flag_mo:"); //Flag for Macau
		put(new byte[]{}, ":flag_fo:"); //Flag for Faroe Islands
		put(new byte[]{}, ":flag_fk:"); //Flag for Falkland Islands
		put(new byte[]{}, ":flag_je:"); //Flag for Jersey
		put(new byte[]{}, ":flag_ai:"); //Flag for Anguilla
		put(new byte[]{}, ":flag_gi:"); //Flag for Gibraltar
		// Keys from ":film_frames:" to ":motorcycle:" are single entries; ":tickets:" is separate
		// from the earlier ":ticket:".
		put(new byte[]{}, ":film_frames:"); //Film Frames
		put(new byte[]{}, ":tickets:"); //Admission Tickets
		put(new byte[]{}, ":medal:");
		put(new byte[]{}, ":lifter:"); //Weight Lifter
		put(new byte[]{}, ":golfer:"); //Golfer
		put(new byte[]{}, ":motorcycle:"); //Motorcycle
		put(new byte[]{}, "");
		// ":bouquet2:" is separate from the earlier ":bouquet:".
		put(new byte[]{}, ":heart_tip:"); //Heart with Tip On the Left
		put(new byte[]{}, ":bouquet2:"); //Bouquet
		put(new byte[]{}, ":military_medal:"); //Military Medal
		put(new byte[]{}, ":reminder_ribbon:"); //Reminder Ribbon
		put(new byte[]{}, ":hot_pepper:"); //Hot Pepper
		// The cloud keys share the ":cloud" prefix with the earlier ":cloud:" entry, but each is
		// its own key.
		put(new byte[]{}, ":cloud_rain:"); //Cloud With Rain
		put(new byte[]{}, ":cloud_snow:"); //Cloud With Snow
		put(new byte[]{}, ":cloud_lightning:"); //Cloud With Lightning
		put(new byte[]{}, ":cloud_tornado:"); //Cloud With Tornado
		put(new byte[]{}, "");
		put(new byte[]{}, ":wind_blowing_face:"); //Wind Blowing Face
		put(new byte[]{}, ":chipmunk:"); //Chipmunk
		put(new byte[]{}, ":spider:"); //Spider
		put(new byte[]{}, ":spider_web:"); //Spider Web
		put(new byte[]{}, ":thermometer:"); //Thermometer
		// ":keyboard_with_jacks:" is separate from ":keyboard:" below.
		put(new byte[]{}, ":keyboard_with_jacks:");
		put(new byte[]{}, ":microphone2:"); //Microphone
		put(new byte[]{}, ":level_slider:"); //Level Slider
		put(new byte[]{}, ":control_knobs:"); //Control Knobs
		put(new byte[]{}, ":ascending_notes:"); //Ascending Musical Notes
		put(new byte[]{}, ":descending_notes:"); //Descending Musical Notes
		// The pennant, flag and rosette keys use colour suffixes, and each suffix makes its own
		// key.
		put(new byte[]{}, ":pennant_white:"); //Pennant
		put(new byte[]{}, ":pennant_black:"); //Pennant
		put(new byte[]{}, ":flag_white:"); //White Flag
		put(new byte[]{}, ":flag_black:"); //Black Flag
		put(new byte[]{}, ":rosette:"); //Rosette
		put(new byte[]{}, ":rosette_black:"); //Rosette
		put(new byte[]{}, ":label:"); //Label
		put(new byte[]{}, ":camera_with_flash:"); //Camera with Flash
		put(new byte[]{}, ":projector:"); //Film Projector
		put(new byte[]{}, ":stereo:"); //Stereo
		// Cross and symbol keys, each put once.
		put(new byte[]{}, ":cross_white:"); //Latin Cross
		put(new byte[]{}, ":cross_heavy:"); //Heavy Latin Cross
		put(new byte[]{}, ":celtic_cross:"); //Celtic Cross
		put(new byte[]{}, ":om_symbol:"); //OM Symbol
		put(new byte[]{}, ":dove:"); //Dove of Peace
		// The ":right_speaker" keys are separate from ":speaker:" and ":loud_sound:".
		put(new byte[]{}, ":right_speaker:"); //Raised Sound Speaker
		put(new byte[]{}, ":right_speaker_one:"); //Sound Speaker with One Sound Wave
		put(new byte[]{}, ":right_speaker_three:"); //Sound Speaker with Three Sound Waves
		put(new byte[]{}, ":bullhorn:"); //Bullhorn
		put(new byte[]{}, ":bullhorn_waves:"); //Bullhorn with Sound Waves
		put(new byte[]{}, ":ringing_bell:");
		// ":book2:" is separate from the earlier ":book:".
		put(new byte[]{}, ":book2:"); //Book
		put(new byte[]{}, ":candle:"); //Candle
		put(new byte[]{}, ":clock:"); //Mantelpiece Clock
		put(new byte[]{}, ":crossbones:"); //Skull and Crossbones
		put(new byte[]{}, ":piracy:");
		put(new byte[]{}, ":hole:"); //Hole
		put(new byte[]{}, ":dark_sunglasses:"); //Sunglasses
		put(new byte[]{}, ":joystick:"); //Joystick
		// Telephone and envelope keys, each put once.
		put(new byte[]{}, ":left_receiver:");
		put(new byte[]{}, ":telephone_white:"); // White Telephone
		put(new byte[]{}, ":telephone_black:"); // Black Telephone
		put(new byte[]{}, ":flip_phone:");
		put(new byte[]{}, ":envelope_back:");
		put(new byte[]{}, ":envelope_stamped:");
		put(new byte[]{}, ":envelope_flying:");
		put(new byte[]{}, ":envelope_stamped_pen:");
		// ":pencil3:" sits alongside ":pencil:" and ":pencil2:" as a third separate key.
		put(new byte[]{}, ":paperclips:");
		put(new byte[]{}, ":pushpin_black:");
		put(new byte[]{}, ":pencil3:");
		put(new byte[]{}, ":pen_ballpoint:");
		put(new byte[]{}, ":pen_fountain:");
		put(new byte[]{}, ":paintbrush:");
		put(new byte[]{}, ":crayon:");
		// Computer-related keys, each put once.
		put(new byte[]{}, ":desktop:");
		put(new byte[]{}, ":keyboard_mouse:");
		put(new byte[]{}, ":network:");
		put(new byte[]{}, ":printer:");
		put(new byte[]{}, ":calculator:");
		put(new byte[]{}, ":floppy_black:");
		put(new byte[]{}, ":floppy_white:");
		put(new byte[]{}, ":cartridge:");
		put(new byte[]{}, ":keyboard:");
		// ":mouse-one:" uses a hyphen and is distinct from ":mouse:" and ":mouse2:".
		put(new byte[]{}, ":mouse-one:");
		put(new byte[]{}, ":trackball:");
		put(new byte[]{}, ":computer_old:");
		put(new byte[]{}, ":hard_disk:");
		put(new byte[]{}, ":optical_disk:");
		// Document, frame and folder keys; ":folder:" and the earlier ":file_folder:" are
		// separate.
		put(new byte[]{}, ":document_text:");
		put(new byte[]{}, ":frame_photo:");
		put(new byte[]{}, ":frame_tiles:");
		put(new byte[]{}, ":frame_x:");
		put(new byte[]{}, ":folder:");
		put(new byte[]{}, ":folder_open:");
		put(new byte[]{}, ":dividers:");
		put(new byte[]{}, ":card_box:");
		put(new byte[]{}, ":file_cabinet:");
		// Note and page keys, each put once.
		put(new byte[]{}, ":note_empty:");
		put(new byte[]{}, ":notepad_empty:");
		put(new byte[]{}, ":note:");
		put(new byte[]{}, ":notepad:");
		put(new byte[]{}, ":document:");
		put(new byte[]{}, ":page:");
		put(new byte[]{}, ":pages:");
		put(new byte[]{}, ":wastebasket:");
		// ":notepad-spiral:" uses a hyphen while ":calendar_spiral:" uses an underscore, so each
		// token must match its own spelling.
		put(new byte[]{}, ":notepad-spiral:");
		put(new byte[]{}, ":calendar_spiral:");
		put(new byte[]{}, ":desktop_window:");
		put(new byte[]{}, ":clockwise_arrows:");
		put(new byte[]{}, ":cancellation_x:");
		put(new byte[]{}, ":compression:");
		// ":key2:" and ":newspaper2:" are separate from ":key:" and ":newspaper:".
		put(new byte[]{}, ":key2:");
		put(new byte[]{}, ":newspaper2:");
		put(new byte[]{}, ":stock_chart:");
		put(new byte[]{}, ":dagger:");
		// Speech and mood keys, each put once.
		put(new byte[]{}, ":lips2:");
		put(new byte[]{}, ":speaking_head:");
		put(new byte[]{}, ":speech_left:");
		put(new byte[]{}, ":speech_right:");
		put(new byte[]{}, ":speech_two:");
		put(new byte[]{}, ":speech_three:");
		put(new byte[]{}, ":thought_left:");
		put(new byte[]{}, ":thought_right:");
		put(new byte[]{}, ":anger_left:");
		put(new byte[]{}, ":anger_right:");
		put(new byte[]{}, ":mood_bubble:");
		put(new byte[]{}, ":mood_bubble_lightning:");
		put(new byte[]{}, ":mood_lightning:");
		// Ballot keys; ":ballot_box_check:" and the earlier ":ballot_box_with_check:" are two
		// separate keys.
		put(new byte[]{}, ":ballot_box:");
		put(new byte[]{}, ":ballot_x:");
		put(new byte[]{}, ":ballot_box_x:");
		put(new byte[]{}, ":light_check_mark:");
		put(new byte[]{}, ":ballot_box_check:");
		// Keys from ":map:" to ":shield:" are single entries.
		put(new byte[]{}, ":map:");
		put(new byte[]{}, ":triangle_round:");
		put(new byte[]{}, ":prohibited:");
		put(new byte[]{}, ":info:");
		put(new byte[]{}, ":boys_symbol:");
		put(new byte[]{}, ":girls_symbol:");
		put(new byte[]{}, ":sleeping_accommodation:");
		put(new byte[]{}, ":tools:");
		put(new byte[]{}, ":shield:");
		put(new byte[]{}, "");
		// ":satellite_orbital:" and ":fork_knife_plate:" are separate from ":satellite:" and
		// ":fork_and_knife:".
		put(new byte[]{}, ":satellite_orbital:");
		put(new byte[]{}, ":fork_knife_plate:");
		put(new byte[]{}, "");
		put(new byte[]{}, ":levitate:");
		put(new byte[]{}, "");
		// Hand keys, each put once.
		put(new byte[]{}, ":writing_hand:");
		put(new byte[]{}, ":turned_ok_hand:");
		put(new byte[]{}, ":hand_splayed:");
		put(new byte[]{}, ":hand_splayed_reverse:");
		put(new byte[]{}, ":thumbs_up_reverse:");
		put(new byte[]{}, ":thumbs_down_reverse:");
		put(new byte[]{}, ":hand_victory:");
		put(new byte[]{}, ":middle_finger:");
		put(new byte[]{}, ":vulcan:");
		put(new byte[]{}, ":finger_pointing_down:");
		put(new byte[]{}, ":finger_pointing_left:");
		put(new byte[]{}, ":finger_pointing_right:");
		put(new byte[]{}, ":finger_pointing_up:");
		put(new byte[]{}, ":finger_pointing_down2:");
		// ":slight_frown:" and ":slight_smile:" are single entries.
		put(new byte[]{}, ":slight_frown:");
		put(new byte[]{}, ":slight_smile:");
		// Landscape and building keys, each put once.
		put(new byte[]{}, ":mountain_snow:");
		put(new byte[]{}, ":camping:");
		put(new byte[]{}, ":beach:");
		put(new byte[]{}, ":contruction_site:");
		put(new byte[]{}, ":homes:");
		put(new byte[]{}, ":cityscape:");
		// ":house-abandoned:" needs the hyphen to match.
		put(new byte[]{}, ":house-abandoned:");
		put(new byte[]{}, ":classical_building:");
		put(new byte[]{}, ":desert:");
		put(new byte[]{}, ":island:");
		put(new byte[]{}, ":park:");
		put(new byte[]{}, ":stadium:");
		put(new byte[]{}, ":couch:");
		put(new byte[]{}, ":shopping_bags:");
		put(new byte[]{}, ":bellhop:");
		put(new byte[]{}, "");
		// Road, rail and boat keys, each put once.
		put(new byte[]{}, ":motorway:");
		put(new byte[]{}, ":railway_track:");
		put(new byte[]{}, ":motorboat:");
		put(new byte[]{}, "");
		// The airplane-variant keys are separate from the earlier paired ":airplane:".
		put(new byte[]{}, ":airplane_up:");
		put(new byte[]{}, ":airplane_small_up:");
		put(new byte[]{}, ":airplane_small:");
		put(new byte[]{}, ":airplane_northeast:");
		put(new byte[]{}, ":airplane_departure:");
		put(new byte[]{}, ":airplane_arriving:");
		// ":fire_engine_oncoming:", ":train_diesel:" and ":cruise_ship:" are single entries.
		put(new byte[]{}, ":fire_engine_oncoming:");
		put(new byte[]{}, ":train_diesel:");
		put(new byte[]{}, ":cruise_ship:");
		// Each family key is put twice in a row, and the second call replaces the first, so the
		// second array is the one returned. The suffix letters make each key distinct, so
		// ":family_mmb:" and ":family_mmbb:" are separate entries.
		put(new byte[]{}, ":family_mmb:");
		put(new byte[]{}, ":family_mmb:");
		put(new byte[]{}, ":family_mmbb:");
		put(new byte[]{}, ":family_mmbb:");
		put(new byte[]{}, ":family_mmg:");
		put(new byte[]{}, ":family_mmg:");
		put(new byte[]{}, ":family_mmgb:");
		put(new byte[]{}, ":family_mmgb:");
		put(new byte[]{}, ":family_mmgg:");
		put(new byte[]{}, ":family_mmgg:");
		put(new byte[]{}, ":family_mwbb:");
		put(new byte[]{}, ":family_mwbb:");
		put(new byte[]{}, ":family_mwg:");
		put(new byte[]{}, ":family_mwg:");
		put(new byte[]{}, ":family_mwgb:");
		put(new byte[]{}, ":family_mwgb:");
		put(new byte[]{}, ":family_mwgg:");
		put(new byte[]{}, ":family_mwgg:");
		put(new byte[]{}, ":family_wwb:");
		put(new byte[]{}, ":family_wwb:");
		put(new byte[]{}, ":family_wwbb:");
		put(new byte[]{}, ":family_wwbb:");
		put(new byte[]{}, ":family_wwg:");
		put(new byte[]{}, ":family_wwg:");
		put(new byte[]{}, ":family_wwgb:");
		put(new byte[]{}, ":family_wwgb:");
		put(new byte[]{}, ":family_wwgg:");
		put(new byte[]{}, ":family_wwgg:");
		// The couple keys are paired the same way, with the later array of each pair kept;
		// ":couple_ww:" is separate from ":couple:" and ":couple_with_heart:".
		put(new byte[]{}, ":couple_ww:");
		put(new byte[]{}, ":couple_ww:");
		put(new byte[]{}, ":couple_mm:");
		put(new byte[]{}, ":couple_mm:");
		// The kiss keys are also paired, so the second array of each pair wins; they are distinct
		// from ":kiss:" and ":couplekiss:".
		put(new byte[]{}, ":kiss_ww:");
		put(new byte[]{}, ":kiss_ww:");
		put(new byte[]{}, ":kiss_mm:");
		put(new byte[]{}, ":kiss_mm:");

	}

	// Maps a shortcode to the raw bytes of its emoji.
	private static void put(byte[] utf16, String ASCII) {
		// The arguments are in the reverse order from HashMap.put: the byte array comes first and
		// the shortcode second. The previous value that HashMap.put returns is discarded, so a
		// repeated shortcode silently replaces the earlier array.
		emojis.put(ASCII, utf16);
	}
}
