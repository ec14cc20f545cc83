package com.pelvelin.cfaexam.model;

/**
 * One question of a list: book (level), chapter, reading (order) and questionIndex (price). Gson
 * stores the favourites list through it, so the field names are its JSON names.
 */
public class QuestionEntry extends ExamItem {
}
