package com.drarano.app;

/**
 * Model of a StateReportMessage, carried as JSON in the data element of its app extension.
 */
public class StateReportModel {
}
