/*
 * Declares an empty public class with no fields, methods or annotations.
 */
package com.elranix.sog.exam;

public class ExamSchedule {
}
