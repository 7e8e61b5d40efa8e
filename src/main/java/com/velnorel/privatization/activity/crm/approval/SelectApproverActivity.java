package com.velnorel.privatization.activity.crm.approval;

import com.velnorel.privatization.activity.addressbook.SelectAddressBookContactActivity;

/**
 * 选审批人（报告审批人、考勤申诉审批人……）：同通讯录选人，以 RESULT_OK 返回所选用户的 list
 */
public class SelectApproverActivity extends SelectAddressBookContactActivity {
}
