/*
 * Shows a two-column picker of place types: four categories on the left and the subcategories of
 * the chosen category on the right. init fills menuinfo with category names and a map from each
 * name to its subcategories, then builds one TextAdapter for each list. Tapping a category refills
 * childrenItem in place and refreshes the right list. Tapping a subcategory records it and passes
 * both names to the OnSelectListener. updateShowText restores an earlier choice by name, and
 * getShowText returns the chosen subcategory.
 */
package com.belmedor.areabusassistant.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belmedor.areabusassistant.dengzhou.R;
import com.belmedor.areabusassistant.info.MenuInfo;

import java.util.ArrayList;
import java.util.List;

public class CategoryView extends LinearLayout implements ViewBaseAction {

    private ListView regionListView;
    private ListView plateListView;
    private TextAdapter categoryViewAdapter;
    private TextAdapter plateListViewAdapter;

    private OnSelectListener mOnSelectListener;

    /**
     * Items of the right-hand list, changed only with clear and addAll, followed by a
     * notifyDataSetChanged on its adapter.
     */
    private List<String> childrenItem = new ArrayList<String>();
    private MenuInfo menuinfo = new MenuInfo();
    /**
     * Index of the chosen category, 0 at start; setDefaultSelect scrolls the left list to it.
     */
    private int tEaraPosition = 0;
    /**
     * Index of the chosen subcategory; category taps do not reset it.
     */
    private int tBlockPosition = 0;
    /**
     * Category and subcategory text, both "不限" until a choice is made.
     */
    private String showList1String="不限";
    private String showList2String="不限";

    /**
     * Receives the category name first, then the subcategory name.
     */
    public interface OnSelectListener {
        public void getValue(String showArea, String showBlock);
    }

    /**
     * Restores a choice by name; if either argument is null, nothing changes. An unknown category
     * leaves the right list and tEaraPosition as they were.
     */
    public void updateShowText(String sArea,String sBlock) {
        if(sArea == null || sBlock == null){
            return;
        }
        showList1String = sArea;
        for(int i=0;i<menuinfo.category.size();i++){
            if(menuinfo.category.get(i).equals(sArea)){
                categoryViewAdapter.setSelectedPosition(i);
                childrenItem.clear();
                childrenItem.addAll(menuinfo.detail.get(sArea));
                tEaraPosition = i;
                break;
            }
        }
        // Items are compared with "不限" removed and sBlock trimmed, so " 药店 " matches "药店"; with no
        // match, tBlockPosition keeps its earlier value.
        for(int i=0;i<childrenItem.size();i++){
            if(childrenItem.get(i).replace("不限", "").equals(sBlock.trim())){
                plateListViewAdapter.setSelectedPosition(i);
                tBlockPosition = i;
                break;
            }
        }
        // An index left from a longer list can be out of range: index 10 from 交通设施's 11 items
        // fails against 美食's 6, so showList2String stays unchanged.
        if(tBlockPosition < childrenItem.size()) {
            showList2String = childrenItem.get(tBlockPosition);
        }
        
        setDefaultSelect();
    }

    public CategoryView(Context context) {
        super(context);
        init(context);
    }


    public CategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Data must be filled before the adapters are built, because both lists read menuinfo.
     */
    private void init(Context context) {

        menuinfo.category.add("美食");
        menuinfo.category.add("休闲娱乐");
        menuinfo.category.add("交通设施");
        menuinfo.category.add("生活服务");

        // Each subcategory list is an anonymous ArrayList subclass filled in its instance
        // initializer.
        menuinfo.detail.put("美食", new ArrayList<String>() {
            {
                add("快餐");
                add("中餐");
                add("西餐");
                add("面包房");
                add("酒吧");
                add("咖啡馆");
            }
        });
        menuinfo.detail.put("休闲娱乐", new ArrayList<String>() {
            {
                add("公园");
                add("KTV");
                add("广场");
                add("体育馆");
                add("博物馆");
                add("旅行社");
                add("植物园");
                add("动物园");
                add("风景名胜");
            }
        });
        menuinfo.detail.put("交通设施", new ArrayList<String>() {
            {
                add("票务中心");
                add("客运汽车站");
                add("火车站");
                add("彩票销售站");
                add("移动通信");
                add("医院");
                add("社区医疗");
                add("防疫站");
                add("报社");
                add("公安机关");
                add("学校");
            }
        });
        menuinfo.detail.put("生活服务", new ArrayList<String>() {
            {
                add("五星宾馆");
                add("星级宾馆,公寓");
                add("旅馆");
                add("药店");
                add("超市");
                add("便利店");
                add("零售店");
                add("银行");
                add("母婴用品");
                add("美发店");
                add("ATM机");
                add("厕所");
            }
        });

        // attachToRoot is true, so the two ListViews become children of this view and findViewById
        // finds them.
        LayoutInflater.from(context).inflate(R.layout.view_region, this, true);
        regionListView = (ListView) findViewById(R.id.listView);
        plateListView = (ListView) findViewById(R.id.listView2);

        // 设置背景
        setBackgroundDrawable(getResources().getDrawable(
                R.drawable.choosearea_bg_mid));

        categoryViewAdapter = new TextAdapter(context, menuinfo.category, R.drawable.choose_item_selected,
                R.drawable.choose_eara_item_selector);
        categoryViewAdapter.setTextSize(17);
        categoryViewAdapter.setSelectedPositionNoNotify(tEaraPosition);
        regionListView.setAdapter(categoryViewAdapter);
        categoryViewAdapter
                .setOnItemClickListener(new TextAdapter.OnItemClickListener() {

                    // Only refills the right list; tEaraPosition is not updated and no listener is
                    // called until a subcategory is tapped.
                    @Override
                    public void onItemClick(View view, int position) {
                        showList1String = menuinfo.category.get(position);
                        childrenItem.clear();
                        childrenItem.addAll(menuinfo.detail.get(menuinfo.category
                                .get(position)));
                        plateListViewAdapter.notifyDataSetChanged();
                    }
                });

        // 默认选择第一项的子项
        childrenItem.addAll(menuinfo.detail.get(menuinfo.category.get(tEaraPosition)));

        plateListViewAdapter = new TextAdapter(context, childrenItem, R.drawable.choose_item_right,
                R.drawable.choose_plate_item_selector);
        plateListViewAdapter.setTextSize(15);
        plateListViewAdapter.setSelectedPositionNoNotify(tBlockPosition);
        plateListView.setAdapter(plateListViewAdapter);
        plateListViewAdapter
                .setOnItemClickListener(new TextAdapter.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {
                        // Reports the pair to the listener, for example "美食" and "中餐".
                        showList2String = childrenItem.get(position);
                        if (mOnSelectListener != null) {
                            mOnSelectListener.getValue(showList1String, showList2String);
                        }
                    }
                });
        
        
        // At start tBlockPosition is 0, so showList2String becomes "快餐".
        if(tBlockPosition < childrenItem.size()) {
            showList2String = childrenItem.get(tBlockPosition);
        }
        setDefaultSelect();
    }

    /**
     * Scrolls both lists to the stored indices, which only change through updateShowText.
     */
    public void setDefaultSelect() {
        regionListView.setSelection(tEaraPosition);
        plateListView.setSelection(tBlockPosition);
    }

    /**
     * Returns only the subcategory text, not the category.
     */
    public String getShowText() {
        return showList2String;
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        mOnSelectListener = onSelectListener;
    }


    /**
     * show and hide are required by ViewBaseAction and do nothing here.
     */
    @Override
    public void show() {


    }

    @Override
    public void hide() {

    }

}
