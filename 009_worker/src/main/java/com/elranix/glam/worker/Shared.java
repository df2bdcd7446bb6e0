package com.elranix.glam.worker;

/**
 * The {@link Shared} interface contains common names used by the worker.
 */
public interface Shared {
    /**
     * Changing any of these values breaks callers that already use the old name.
     */
    String LINK_EVENT_TRANSACTION = "LinkEventTransaction";
    String CHECK_UNSAFE_LOCKS = "CheckForUnsafeLocks";
    String EMAIL_UNSAFE_LOCKS = "EmailUnsafeLocks";
    String GENERATE_EXAM_TIMETABLE = "GenerateExamTimetable";
    String RESET_PASSWORD_CHECK = "ResetPasswordCheck";
}
