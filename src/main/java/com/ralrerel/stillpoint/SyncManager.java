package com.ralrerel.stillpoint;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONObject;

/** Uploads each category switched on in Optional online sync to the Stillpoint server. */
public final class SyncManager {
  public interface Result { void done(String error); }

  // Category -> preference key prefixes its screens write.
  static final String[][] CATEGORIES = {
      {"journal", "journal"},
      {"activities", "task_", "custom_task_", "care_points", "step_goal", "accountability_enabled"},
      {"food", "food"},
      {"plants", "plant_"},
      {"preferences", "theme", "name", "guidance_language", "instructor_language", "main_trigger", "preferred_tool", "diet", "chat_theme"}};

  /** Calls back once with the first error, or null when every chosen category was stored. */
  public static void syncEnabled(Context c, Result result) {
    SharedPreferences p = c.getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE);
    int chosen = 0; for (String[] cat : CATEGORIES) if (p.getBoolean("sync_" + cat[0], false)) chosen++;
    if (chosen == 0) { result.done(null); return; }
    int[] left = {chosen}; String[] first = {null};
    long now = System.currentTimeMillis();
    for (String[] cat : CATEGORIES) {
      if (!p.getBoolean("sync_" + cat[0], false)) continue;
      JSONObject data = new JSONObject();
      try {
        for (Map.Entry<String, ?> e : p.getAll().entrySet())
          for (int i = 1; i < cat.length; i++) if (e.getKey().startsWith(cat[i])) { data.put(e.getKey(), e.getValue()); break; }
      } catch (Exception ignored) {}
      ServerApi.putSync(c, cat[0], data, now, (r, error) -> {
        if (first[0] == null) first[0] = error;
        if (--left[0] > 0) return;
        if (first[0] == null) p.edit().putLong("sync_last_success", System.currentTimeMillis()).apply();
        result.done(first[0]);
      });
    }
  }
}
