/*
 * Offers the forums to search in: the list starts with an all-forums row matched by a null entry,
 * and callBack walks the get_forum tree depth first, adding each forum not marked sub_only with
 * four spaces of indent per level. names and forums grow in step, so a tapped position indexes
 * both; the tap returns RESULT_OK, with forum_name and forum_id only for a real forum.
 */
package com.syledor.tapatalkmuslmah.activity.forum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.adapter.CallBackInterface;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.ui.StyleList;
import com.syledor.tapatalkmuslmah.util.TapatalkEngine;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Picks the forum to search in (extra forumStatus): "All forums" first, then the forums that hold
 * topics, indented by depth. Returns RESULT_OK with "forum_name" and "forum_id" (none for all forums).
 */
public class ForumChooserActivity extends Activity implements CallBackInterface {
    private ArrayAdapter<String> names;
    private ArrayList<HashMap> forums = new ArrayList<HashMap>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtil.setTheme(this);
        super.onCreate(savedInstanceState);
        setTitle(R.string.search_choose_forum);
        names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        names.add(getString(R.string.searchactivity_search_categroies_text));
        // The null keeps forums aligned with the rows; position 0 therefore returns no extras.
        forums.add(null);
        ListView lv = StyleList.get(this);
        lv.setAdapter(names);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The position is used directly as the index into forums, which matches names row
                // for row.
                HashMap f = forums.get(position);
                if (f != null) {
                    data.putExtra("forum_name", TapatalkEngine.str(f.get("forum_name")));
                    data.putExtra("forum_id", TapatalkEngine.str(f.get("forum_id")));
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(lv);
        new TapatalkEngine(this, (ForumStatus) getIntent().getSerializableExtra("forumStatus"), this)
                .call("get_forum", new ArrayList<Object>());
    }

    private void add(Object[] list, String indent) {
        for (Object o : list) {
            HashMap f = (HashMap) o;
            // A sub_only forum gets no row, but its children are still walked: a sub_only category
            // with two children adds only those two, one level deeper.
            if (!Boolean.TRUE.equals(f.get("sub_only"))) {
                names.add(indent + TapatalkEngine.str(f.get("forum_name")));
                forums.add(f);
            }
            // Each level adds four spaces: A holding B holding C gives "A", "    B", "        C".
            if (f.get("child") != null) {
                add((Object[]) f.get("child"), indent + "    ");
            }
        }
    }

    public void callBack(ArrayList list) {
        // list.get(2) is the success flag; the payload must be an array, otherwise a toast appears
        // and only the all-forums row remains.
        if ((Boolean) list.get(2) && list.get(1) instanceof Object[]) {
            add((Object[]) list.get(1), "");
        } else {
            Toast.makeText(this, R.string.forum_error_msg, Toast.LENGTH_LONG).show();
        }
    }

    public boolean isOpCancel() {
        return isFinishing();
    }

    public void setOpCancel(boolean isOpCanceled) {
    }

    public void updateSubclassDialog(int tag) {
    }
}
