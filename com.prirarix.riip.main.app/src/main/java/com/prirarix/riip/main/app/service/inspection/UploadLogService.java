/*
 * Declares a public class with no members, so it holds no state and does nothing.
 */
package com.prirarix.riip.main.app.service.inspection;

public class UploadLogService {
}
