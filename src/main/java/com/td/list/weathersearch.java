/*
 * Lets the user pick a city from a fixed list or type a name and press Enter. Either way,
 * weatherview opens with the name in the "City" extra. The list entries come from seven string
 * resources, and both paths pass only the city text.
 */
package com.td.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.view.weatherview;

import java.util.ArrayList;
import java.util.List;

public class weathersearch extends BaseActivity {

    private ListView listview;
    private EditText edittext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weathersearch);
        listview = (ListView) findViewById(R.id.listView1);
        edittext = (EditText) findViewById(R.id.editCity);
        // Only the ENTER key-down searches and returns true to consume it. The key-up and all
        // other keys return false, so the EditText still handles them.
        edittext.setOnKeyListener(new View.OnKeyListener() {


            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean bool = false;
                //按下确认键后直接搜索
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    bool = true;
                    OnSearch(v);
                }
                return bool;
            }
        });

        //存放Item项内容的ArrayAdapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item, R.id.textView1, getCity());
        listview.setAdapter(adapter);

        /**监听ListView中Item的点击事件*/
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // The city is read from the tapped row's TextView rather than from the adapter's
                // list.
                TextView txtcity = (TextView) view.findViewById(R.id.textView1);
                String City = txtcity.getText().toString();
                //跳转到weatherview
                Intent intent = new Intent(weathersearch.this, weatherview.class);
                intent.putExtra("City", City);
                startActivity(intent);
            }
        });
    }

    /**
     * The list order follows the order of the adds below.
     */
    private List<String> getCity() {
        /**获取城市的字段串*/
        String beijing = getString(R.string.beijing);
        String shanghai = getString(R.string.shanghai);
        String guangzhou = getString(R.string.guangzhou);
        String shenzhen = getString(R.string.shenzhen);
        String xianggang = getString(R.string.xianggang);
        String chongqing = getString(R.string.chongqing);
        String nanjing = getString(R.string.nanjing);
        //将城市名存入列表
        List<String> data = new ArrayList<String>();
        data.add(beijing);
        data.add(shanghai);
        data.add(guangzhou);
        data.add(shenzhen);
        data.add(xianggang);
        data.add(chongqing);
        data.add(nanjing);
        return data;
    }

    public void OnSearch(View view) {
        Intent intent = new Intent(this, weatherview.class);
        // The text is sent exactly as typed, with no trimming and no check for an empty value.
        String City = edittext.getText().toString();
        intent.putExtra("City", City);
        startActivity(intent);
    }

    public void OnBackToMain(View view) {
        finish();
    }
}
