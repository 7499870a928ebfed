package com.cyvolio.minotia.system.lte;

/**
 * Service states of the LTE link; only CPST_LTE_SERVICE lets calls go on.
 */
public enum LteServiceStatus {
	CPST_NO_SERVICE,
	CPST_LTE_SERVICE
}
