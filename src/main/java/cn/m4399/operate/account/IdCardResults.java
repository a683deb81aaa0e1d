/*
 * Sorts an identity check result into a notice or a pass. A failed result is neither.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.IdCardStatus;
import cn.m4399.operate.support.AlResult;

/**
 * Reads the identity check's answer.
 */
final class IdCardResults {
    private IdCardResults() {
    }

    /** The answer's message is a notice for the player. */
    static boolean hasNotice(AlResult<IdCardStatus> result) {
        // The notice flag is read only after success, so a failed result answers false without
        // reading data.
        return result.success() && result.data().notice;
    }

    static boolean isPassed(AlResult<IdCardStatus> result) {
        return result.success() && !result.data().notice;
    }
}
