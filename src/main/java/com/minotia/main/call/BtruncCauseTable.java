/*
 * Builds, once when the class is loaded, a fixed list of call records that pair a numeric cause
 * code with a message string resource and a tip string resource, and hands that list to a registry
 * on request. The static initializer fills the shared list through createCause, which gives every
 * record the same leading value 21. registerCauses then passes the whole list to
 * CallRecordRegistry.addRecords. Java runs the static block before any static method of the class,
 * so the list is complete by the time registerCauses reads it.
 */
package com.minotia.main.call;

import com.minotia.R;

import java.util.ArrayList;

public class BtruncCauseTable {
    // Cause code -> message string and tip string (0 when there is no tip)
    private static ArrayList<CallRecordRegistry.CallRecord> causes = new ArrayList<>();

    static {
        // Codes 0 to 57 are added one after another in ascending order. Each call builds one
        // record and appends it, so a code's position in the list is its place in this block, not
        // the code itself. For example, code 57 sits at index 57 but code 68 sits at index 58.
        causes.add(createCause(0, R.string.btrunc_cause_success, 0));
        causes.add(createCause(1, R.string.btrunc_cause_pti_mismatch, 0));
        causes.add(createCause(2, R.string.btrunc_cause_invalid_pti_value, 0));
        causes.add(createCause(3, R.string.btrunc_cause_net_failed, 0));
        causes.add(createCause(4, R.string.btrunc_cause_net_congestion, 0));
        // A tip id need not match its message. Code 5 pairs its message with the same tip that
        // code 35 uses.
        causes.add(createCause(5, R.string.btrunc_cause_insufficient_res, R.string.btrunc_tips_calledparty_no_response));
        causes.add(createCause(6, R.string.btrunc_cause_authentication_failure, R.string.minotia_tips_authentication_failure));
        // When the same id is passed as both message and tip, the record shows one string in both
        // roles; codes 7, 9 and 11 do this.
        causes.add(createCause(7, R.string.btrunc_cause_undefine_cause, R.string.btrunc_cause_undefine_cause));
        causes.add(createCause(8, R.string.btrunc_cause_creat_bearer_failed, 0));
        causes.add(createCause(9, R.string.btrunc_cause_looper_timeout, R.string.btrunc_cause_looper_timeout));
        causes.add(createCause(10, R.string.btrunc_cause_prohibit_by_admin, R.string.btrunc_tips_no_right));
        causes.add(createCause(11, R.string.btrunc_cause_invalid_user, R.string.btrunc_cause_invalid_user));
        causes.add(createCause(12, R.string.btrunc_cause_net_nonsupport, R.string.btrunc_tips_business_nonsupport));
        causes.add(createCause(13, R.string.btrunc_cause_net_current_nonsupport, R.string.btrunc_tips_business_nonsupport));
        causes.add(createCause(14, R.string.btrunc_cause_not_open_business, R.string.minotia_tips_account_not_found));
        causes.add(createCause(15, R.string.btrunc_cause_no_right_caller, R.string.btrunc_tips_no_right));
        causes.add(createCause(16, R.string.btrunc_cause_pti_used, 0));
        causes.add(createCause(17, R.string.btrunc_cause_conflict_by_terminal_net, R.string.btrunc_tips_network_state_conflict));
        causes.add(createCause(18, R.string.btrunc_cause_msg_semantice_error, 0));
        causes.add(createCause(19, R.string.btrunc_cause_invalid_ie, 0));
        causes.add(createCause(20, R.string.btrunc_cause_no_found_ie, 0));
        causes.add(createCause(21, R.string.btrunc_cause_error_ie, 0));
        causes.add(createCause(22, R.string.btrunc_cause_conflict_msg_status, 0));
        causes.add(createCause(23, R.string.btrunc_cause_conflict_no_allowed_roam, R.string.btrunc_tips_network_state_conflict));
        causes.add(createCause(24, R.string.btrunc_cause_shutdown_logout, 0));
        causes.add(createCause(25, R.string.btrunc_cause_standard_logout, 0));
        causes.add(createCause(26, R.string.btrunc_cause_need_register_after_logout, 0));
        // This btrunc code is labelled with an minotia string for both message and tip.
        causes.add(createCause(27, R.string.minotia_tips_account_binded_kick_off, R.string.minotia_tips_account_binded_kick_off));
        causes.add(createCause(28, R.string.btrunc_cause_group_not_exist, R.string.btrunc_cause_group_not_exist));
        causes.add(createCause(29, R.string.btrunc_cause_group_prohibited_by_admin, R.string.btrunc_cause_group_prohibited_by_admin));
        causes.add(createCause(30, R.string.btrunc_cause_calledparty_not_exist, R.string.btrunc_cause_calledparty_not_exist));
        causes.add(createCause(31, R.string.btrunc_cause_calledparty_prohibited_by_admin, R.string.btrunc_cause_calledparty_prohibited_by_admin));
        causes.add(createCause(32, R.string.btrunc_cause_group_member_no_available, R.string.btrunc_tips_no_group_member));
        causes.add(createCause(33, R.string.btrunc_cause_calledparty_no_call_right, R.string.btrunc_tips_others_unconnected));
        causes.add(createCause(34, R.string.btrunc_cause_calledparty_shutdown, R.string.btrunc_tips_calledparty_shutdown));
        causes.add(createCause(35, R.string.btrunc_cause_calledparty_no_response, R.string.btrunc_tips_calledparty_no_response));
        causes.add(createCause(36, R.string.btrunc_cause_call_release, 0));
        causes.add(createCause(37, R.string.btrunc_cause_call_release_by_das, 0));
        causes.add(createCause(38, R.string.btrunc_cause_call_release_exception, 0));
        causes.add(createCause(39, R.string.btrunc_cause_user_busy, R.string.btrunc_cause_user_busy));
        causes.add(createCause(40, R.string.btrunc_cause_user_no_answer, R.string.btrunc_cause_user_no_answer));
        causes.add(createCause(41, R.string.btrunc_cause_user_reject, R.string.btrunc_tips_callee_declined));
        causes.add(createCause(42, R.string.btrunc_cause_release_by_high_pri_user, 0));
        causes.add(createCause(43, R.string.btrunc_cause_no_speak_right, R.string.btrunc_tips_no_right));
        causes.add(createCause(44, R.string.btrunc_cause_queue_full, R.string.btrunc_cause_queue_full));
        causes.add(createCause(45, R.string.btrunc_cause_queue_timeout, 0));
        causes.add(createCause(46, R.string.btrunc_cause_kicked_out_queue, 0));
        causes.add(createCause(47, R.string.btrunc_cause_terminal_release_call, 0));
        causes.add(createCause(48, R.string.btrunc_cause_pile_out_by_high_pri_user, R.string.btrunc_cause_pile_out_by_high_pri_user));
        causes.add(createCause(49, R.string.btrunc_cause_speaktimer_will_timeout, R.string.btrunc_tips_speaktimer_will_timeout));
        causes.add(createCause(50, R.string.btrunc_cause_add_group_have_exist, 0));
        causes.add(createCause(51, R.string.btrunc_cause_delete_group_no_exist, 0));
        causes.add(createCause(52, R.string.btrunc_cause_edit_group_no_exist, 0));
        causes.add(createCause(53, R.string.btrunc_cause_group_number_too_larger, 0));
        causes.add(createCause(54, R.string.btrunc_cause_charges_owed, R.string.btrunc_cause_charges_owed));
        causes.add(createCause(55, R.string.btrunc_cause_call_no_exist, 0));
        causes.add(createCause(56, R.string.btrunc_cause_terminal_kill_revive, R.string.btrunc_cause_terminal_kill_revive));
        causes.add(createCause(57, R.string.btrunc_cause_terminal_kill_destroy, R.string.btrunc_cause_terminal_kill_destroy));
        // The table holds no record for codes 58 to 67.
        causes.add(createCause(68, R.string.btrunc_cause_rrc_release, 0));
        causes.add(createCause(69, R.string.btrunc_cause_release_reject, 0));
        causes.add(createCause(70, R.string.btrunc_cause_lte_unregister, 0));
        // Codes 71 and 72 are skipped here.
        causes.add(createCause(73, R.string.btrunc_cause_lte_disattacher_by_ue, 0));
        causes.add(createCause(74, R.string.btrunc_cause_lte_disattacher_by_net, 0));
        causes.add(createCause(75, R.string.btrunc_cause_lte_emergency_attacher, 0));
        causes.add(createCause(76, R.string.btrunc_cause_looper_timeout_cyclicity, 0));
        causes.add(createCause(77, R.string.btrunc_cause_cluster_no_support, R.string.btrunc_cause_cluster_no_support));
        causes.add(createCause(78, R.string.btrunc_cause_undefine_in_unregister, 0));
        causes.add(createCause(79, R.string.btrunc_cause_already_have_call, 0));
        causes.add(createCause(80, R.string.btrunc_cause_net_not_support_encryption, R.string.btrunc_cause_net_not_support_encryption));
        causes.add(createCause(81, R.string.btrunc_cause_net_not_support_half_duplex, R.string.btrunc_cause_net_not_support_half_duplex));
        causes.add(createCause(82, R.string.btrunc_cause_user_disconnect, 0));
        causes.add(createCause(83, R.string.btrunc_cause_call_release_failed, R.string.btrunc_tips_call_release_failed));
        // The codes jump from 83 to 160, so nothing in between is registered by this table.
        causes.add(createCause(160, R.string.btrunc_cause_group_active_ing, 0));
        causes.add(createCause(161, R.string.btrunc_cause_user_out_call_district, R.string.btrunc_tips_user_out_call_district));
        causes.add(createCause(162, R.string.btrunc_cause_user_out_business_district, R.string.btrunc_tips_user_out_business_district));
        causes.add(createCause(163, R.string.btrunc_cause_no_pre_first, R.string.btrunc_tips_no_right));
        // The negative codes are placed after 163 rather than at the front, so the list is not
        // sorted by code. Codes -1 and -2 carry no tip.
        causes.add(createCause(-1, R.string.btrunc_cause_others, 0));
        causes.add(createCause(-2, R.string.register_timeout, 0));
        // From here on, entries use minotia_tips strings for both message and tip.
        causes.add(createCause(166, R.string.minotia_tips_account_login_at_other_place, R.string.minotia_tips_account_login_at_other_place));
        // Code 168 is added before 167, another place where insertion order differs from numeric
        // order.
        causes.add(createCause(168, R.string.minotia_tips_account_forbidden, R.string.minotia_tips_account_forbidden));
        causes.add(createCause(167, R.string.minotia_tips_account_not_found, R.string.minotia_tips_account_not_found));
        causes.add(createCause(169, R.string.minotia_tips_modify_pwd_error, R.string.minotia_tips_modify_pwd_error));
        causes.add(createCause(170, R.string.minotia_tips_user_info_sync_failed, R.string.minotia_tips_user_info_sync_failed));
        // Code 173 follows 170, which leaves codes 171 and 172 without a record.
        causes.add(createCause(173, R.string.minotia_tips_user_out_business_district, R.string.minotia_tips_user_out_business_district));
        // Code -3 is inserted between 173 and 174. Unlike -1 and -2, it repeats its message id as
        // its tip.
        causes.add(createCause(-3, R.string.common_call_fail, R.string.common_call_fail));
        causes.add(createCause(174, R.string.minotia_tips_account_password_modified, R.string.minotia_tips_account_password_modified));
        causes.add(createCause(175, R.string.minotia_tips_account_ue_not_match, R.string.minotia_tips_account_ue_not_match));
        causes.add(createCause(176, R.string.minotia_tips_user_not_join_group, R.string.minotia_tips_user_not_join_group));
        causes.add(createCause(177, R.string.minotia_tips_user_not_activated, R.string.minotia_tips_user_not_activated));
        causes.add(createCause(178, R.string.minotia_tips_user_expired, R.string.minotia_tips_user_expired));
    }
    /**
     * Wraps the three values from the caller into a CallRecord and passes a tip id of 0 through
     * unchanged. No check here rejects a duplicate or negative code, so the table's contents rest
     * entirely on the literals in the static block.
     */
    private static CallRecordRegistry.CallRecord createCause(int errorCode, int strId, int tipId) {
        // Every record from this table gets 21 as its first constructor argument, so all of them
        // share that value whatever their cause code.
        return new CallRecordRegistry.CallRecord(21, errorCode, strId, tipId);
    }

    /**
     * Hands the shared list to the given registry in a single addRecords call, passing the list
     * object itself rather than a copy made here. Calling it again with the same registry passes
     * the same records again; what happens then is up to addRecords.
     */
    public static void registerCauses(CallRecordRegistry registry) {
        // A null registry makes the method return without doing anything, so the caller gets no
        // error.
        if (registry != null)
            registry.addRecords(causes);
    }

}
