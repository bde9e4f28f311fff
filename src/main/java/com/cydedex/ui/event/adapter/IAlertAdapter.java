package com.cydedex.ui.event.adapter;

import android.view.View;
import android.widget.AdapterView;

import com.cydedex.data.AlarmItem;

import java.util.List;
import java.util.Set;

/**
 * Contract shared by the alert list adapters. Ids passed to deleteAlerts are compared with
 * AlarmItem.id.
 */
public interface IAlertAdapter 
{
	/**
	 * 设置adapter告警项集合
	 * @param lst : 需要设置的告警集合
	 */
	void setAlerts(List<AlarmItem> lst);
	
	/**
	 * 添加adapter告警项
	 * @param lst : 需要设置的告警集合
	 * @return : the repeated count
	 */
	int addAlerts(List<AlarmItem> lst);
	
	/**
	 * @param lst : 需要删除的告警的ID列表
	 */
	void deleteAlerts(List<String> lst);
	
	/**
	 * 获取adapter里装的所有告警项集合
	 * @return : 所有adapter装的告警集合，可以为null和空集合
	 */
	List<AlarmItem> getAlerts();
	
	/**
	 * 获取被选中删除的集合
	 * @return : 选中的告警集合
	 */
	Set<AlarmItem> getSelected();
	
	/**
	 * Edit mode ,switch item's selected flag.
	 */
	public void switchSelected();
	
	/**
	 * Called for list taps; view must carry the holder set by the adapter, and implementations may
	 * ignore the tap outside edit mode.
	 */
	void onItemClick(AdapterView<?> parent, View view, int pos);
}
