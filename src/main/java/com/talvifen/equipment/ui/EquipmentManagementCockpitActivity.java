/*
 * Builds the equipment-management cockpit screen: onCreate inflates the cockpit layout, then
 * initViews looks up the title, the three rate text views and fifteen buttons. The same listener,
 * the activity itself, is registered on every button. All view fields are filled only inside
 * initViews, so they stay null until onCreate has set the content view.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvifen.maintain.ui.RoundPercentTextView;
import com.talvifen.pn.R;

/**
	 * 设备管理驾驶舱Activity
 */

public class EquipmentManagementCockpitActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Title view whose text is replaced in initViews by a string resource, so it ignores whatever
	 * text the layout gives it.
	 */
	private TextView tvTitle;
	
	private RoundPercentTextView roundPercentTextView;

	//设备成熟率
	private TextView tvDeviceMaturingRate;
	//巡检任务完成比
	private TextView tvInspectionCompletedRate;
	//维修任务完成比
	private TextView tvMaintenanceCompletedRate;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initViews: findViewById searches the hierarchy inflated here, and the
		// setText call that follows would hit a null view if this order were swapped.
		setContentView(R.layout.activity_cockpit_main);
		initViews();
	}

	private void initViews() {

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.equipment_management_cockpit);

		// 设备成熟率
		tvDeviceMaturingRate = (TextView) findViewById(R.id.tv_device_maturing_rate);
		// These rate views are only looked up here; nothing in this class writes a value into
		// them.
		tvInspectionCompletedRate = (TextView) findViewById(R.id.tv_inspection_completed_rate);
		tvMaintenanceCompletedRate = (TextView) findViewById(R.id.tv_maintenance_completed_rate);
		
		//设备详情
		btnEquipmentDetail = (Button) findViewById(R.id.btn_equipment_detail);
		// Registering the activity itself means every button below shares one onClick, which must
		// tell them apart by view id.
		btnEquipmentDetail.setOnClickListener(this);
		
		btnSystemFault = (Button)findViewById(R.id.btn_system_fault);
		btnSystemFault.setOnClickListener(this);
		
		btnProjectFailure = (Button)findViewById(R.id.btn_project_failure);
		btnProjectFailure.setOnClickListener(this);
		
		btnInspectionPlan = (Button)findViewById(R.id.btn_inspection_plan);
		btnInspectionPlan.setOnClickListener(this);
		
		// The layout id is spelled btn_mainternance_plan, unlike the field name; the two must stay
		// as the layout resource declares them or the lookup returns null and the next line
		// throws.
		btnMaintenancePlan = (Button)findViewById(R.id.btn_mainternance_plan);
		btnMaintenancePlan.setOnClickListener(this);
		
		btnProjectExecutionReport = (Button)findViewById(R.id.btn_project_execution_report);
		btnProjectExecutionReport.setOnClickListener(this);
		
		btnSystemExecutionReport = (Button)findViewById(R.id.btn_system_execution_report);
		btnSystemExecutionReport.setOnClickListener(this);
		
		btnRoomExecutionReport = (Button)findViewById(R.id.btn_room_execution_report);
		btnRoomExecutionReport.setOnClickListener(this);
		
		btnPlanExecutionReport = (Button)findViewById(R.id.btn_plan_execution_report);
		btnPlanExecutionReport.setOnClickListener(this);

		btnPersonExecutionReport = (Button)findViewById(R.id.btn_person_execution_report);
		btnPersonExecutionReport.setOnClickListener(this);

		btnProjectExecutionMaintenance = (Button)findViewById(R.id.btn_project_execution_maintenance);
		btnProjectExecutionMaintenance.setOnClickListener(this);

		btnSystemExecutionMaintenance = (Button)findViewById(R.id.btn_system_execution_maintenance);
		btnSystemExecutionMaintenance.setOnClickListener(this);

		btnRoomExecutionMaintenance = (Button)findViewById(R.id.btn_room_execution_maintenance);
		btnRoomExecutionMaintenance.setOnClickListener(this);

		btnPlanExecutionMaintenance = (Button)findViewById(R.id.btn_plan_execution_maintenance);
		btnPlanExecutionMaintenance.setOnClickListener(this);

		btnPersonExecutionMaintenance = (Button)findViewById(R.id.btn_person_execution_maintenance);
		btnPersonExecutionMaintenance.setOnClickListener(this);
		
		
	}
	
	/**
	 * 设备 详情
	 */
	private Button btnEquipmentDetail;
	/**
	 * 系统故障
	 */
	private Button btnSystemFault;
	/**
	 * 项目故障
	 */
	private Button btnProjectFailure;
	/**
	 * 巡检计划
	 */
	private Button btnInspectionPlan;
	/**
	 * 维修计划
	 */
	private Button btnMaintenancePlan;
	/**
	 * 项目执行情况统计 Report
	 */
	private Button btnProjectExecutionReport;
	/**
	 * 系统执行情况统计 Report
	 */
	private Button btnSystemExecutionReport;
	/**
	 * 房间执行情况统计 Report
	 */
	private Button btnRoomExecutionReport;
	/**
	 * 计划执行情况统计 Report
	 */
	private Button btnPlanExecutionReport;
	/**
	 * 人员执行情况统计 Report
	 */
	private Button btnPersonExecutionReport;
	/**
	 * 项目执行情况统计 Maintenance
	 */
	private Button btnProjectExecutionMaintenance;
	/**
	 * 系统执行情况统计 Maintenance
	 */
	private Button btnSystemExecutionMaintenance;
	/**
	 * 房间执行情况统计 Maintenance
	 */
	private Button btnRoomExecutionMaintenance;
	/**
	 * 计划执行情况统计 Maintenance
	 */
	private Button btnPlanExecutionMaintenance;
	/**
	 * 人员执行情况统计 Maintenance
	 */
	private Button btnPersonExecutionMaintenance;

	/**
	 * Shared handler for all fifteen buttons; a case added to the switch must use the button's
	 * layout id, for example R.id.btn_system_fault.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		default:
			break;
		}

	}
}
