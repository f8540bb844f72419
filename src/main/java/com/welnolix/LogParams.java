package com.welnolix;

/**
 * Declares no members; LogParamsWrapper holds one inside an array.
 */
public class LogParams {

}
