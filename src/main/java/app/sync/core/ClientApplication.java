/*
 * Enumerates seven client application values, with None as the first constant.
 */
package app.sync.core;

public enum ClientApplication
{
	None,
	BirdieSync,
	Thunderbird,
	Sunbird,
	PocketOutlook,
	iPhoneStockApp,
	AndroidStockApp
}
