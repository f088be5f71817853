package com.elvodex.livewallpaper.tools;

import java.util.Random;

public class Utils {

	/**
	 * A random float from min (inclusive) to max (exclusive), drawn from gen.
	 */
	public static float getRandomFloat(Random gen, float min, float max) {
		return min + gen.nextFloat() * (max - min);
	}
}
