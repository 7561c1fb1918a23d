/*
 * Drives the restore list inside UIRootActivity: it fills a multiple-choice ListView from a string
 * array, keeps the select-all button label in step with the checked rows, and turns the checked
 * rows into restore calls. The constructor must run initView before initData, because initData
 * sets the adapter on the list that initView finds. isSelect is shared by selectAll and
 * onItemClick and records what the next select-all tap will do: true checks the rows, false clears
 * them.
 */
package com.welvefen.tcardbackup;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.welvefen.tcardbackup.util.StringUtil;

public class RecoveryUI implements AdapterView.OnItemClickListener {



    private UIRootActivity uiRoot;
    private ListView operation_ListView;
    private ArrayAdapter<String> adapter;

    private String[] item;

    public boolean isSelect = true;

    RecoveryUI(UIRootActivity context) {
        uiRoot = context;
        initView();
        initData();

    }

    private void initView() {


        operation_ListView = (ListView) uiRoot.findViewById(R.id.Recovery_ListView);
        operation_ListView.setOnItemClickListener(this);
    }

    public void initData() {

        this.item = uiRoot.getResources().getStringArray(R.array.oper_itme);


        adapter = new ArrayAdapter<String>(uiRoot, android.R.layout.simple_list_item_multiple_choice, item);
        operation_ListView.setAdapter(adapter);
        operation_ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);


    }

    public void selectAll(Button button) {


        // Rows 0 and 1 are toggled; these are the positions that recovery acts on.
        int total = 2;

        for (int i = 0; i < total; i++) {
            operation_ListView.setItemChecked(i, isSelect);

        }
        // After the flip, true means the rows were just cleared, so the button offers select-all
        // again; false means they were just checked, so it offers deselect-all.
        isSelect = !isSelect;
        if (isSelect) {
            button.setText(uiRoot.getString(R.string.btn_selectall));

        } else {
            button.setText(uiRoot.getString(R.string.btn_deselectall));
        }
    }

    public void recovery() {

        // ArrayAdapter reports each row's position as its id, so these ids are the checked row
        // positions. An empty result shows a toast and runs nothing.
        long[] selected = operation_ListView.getCheckItemIds();
        if (selected == null || selected.length == 0) {
            Toast.makeText(uiRoot,
                    uiRoot.getString(R.string.toast_noselected_recovery), Toast.LENGTH_SHORT).show();
        } else {
            for (int i = 0; i < selected.length; i++) {
                // Position 0 calls doImport and position 1 calls doImportVMG, each only when
                // StringUtil.isExist returns true; otherwise the activity's showSdcardNotExist
                // message appears instead.
                if (selected[i] == 0) {

                    if (StringUtil.isExist()) {
                        uiRoot.doImport();
                    } else {
                        uiRoot.showSdcardNotExist();
                    }
                }
                if (selected[i] == 1) {

                    if (StringUtil.isExist()) {
                        uiRoot.doImportVMG();
                    } else {
                        uiRoot.showSdcardNotExist();
                    }
                }
                if (selected[i] == 2) {
                }
                if (selected[i] == 3) {
                }
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long[] selected = operation_ListView.getCheckItemIds();
        String[] item = uiRoot.getResources().getStringArray(R.array.oper_itme);
        // When every row is checked, isSelect is forced true so selectAll re-checks rows 0 and 1,
        // flips isSelect to false and labels the button deselect-all. When fewer are checked, the
        // button returns to select-all and the next tap checks rows.
        if (selected.length == item.length) {

            isSelect = true;
            selectAll(uiRoot.btn_selectAll);
        }
        if (selected.length < item.length) {
            isSelect = true;
            uiRoot.btn_selectAll.setText(uiRoot.getString(R.string.btn_selectall));
        }
    }


}
