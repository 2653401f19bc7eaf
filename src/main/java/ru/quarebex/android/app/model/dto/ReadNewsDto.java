/*
 * Ids of news items marked read, with duplicates dropped by the constructor.
 */
package ru.quarebex.android.app.model.dto;

import java.util.ArrayList;
import java.util.List;

public class ReadNewsDto {
	public List<Integer> NewsIds;
	public ReadNewsDto(List<Integer> pNewsIds)
	{
		NewsIds = new ArrayList<Integer>();
		// Keeps first occurrences in their order, so [3, 5, 3] becomes [3, 5]; unboxing fails on a
		// null element.
		for (int i:pNewsIds)
		{
			if (!NewsIds.contains(i))
				NewsIds.add(i);
		}
	}
}
