/*
 * Enum of fifteen named screens; its constants carry no fields or methods.
 */
package com.garmevik.datatypes;

public enum ActivityScreen {
	Login,
	Honeycomb,
	NetworkConnectionManager,
	ShareMyAp,
	ManageMyAp,
	MyLocationPresenter,
	EditPreferences,
	EditMapSettings,
	EditAdvancedSettings,
	SetupWizard,
	ShareMyApp,
	APCollector,
	APCollectorHelp,
	APCollectorPreferences,
	Achievements;
}
