/*
 * STAND-IN for the licence server behind YooKassaLicenseFlow (key activation and purchase
 * restore). The real service cannot be had here, so this one answers locally and always refuses:
 * no key and no device is ever confirmed.
 */
package com.example.dendysegaemu

object LicenseServer {
    data class Answer(val confirmed: Boolean, val message: String)

    fun activate(key: String, deviceId: String): Answer =
        Answer(false, "Сервер лицензий не подтвердил ключ")

    fun restore(deviceId: String): Answer =
        Answer(false, "Покупка для этого устройства не найдена")
}
