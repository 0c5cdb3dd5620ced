package com.example.dendysegaemu

/** Запись каталога игр: ROM и обложка из assets или из файлов. */
data class GameCatalogEntry(
    val id: String,
    val title: String,
    val category: String,
    val ageRating: String,
    val system: EmuSystem,
    val iconRes: Int,
    val screenshotRes: List<Int>,
    val description: String,
    val romAssetPath: String? = null,
    val coverAssetPath: String? = null,
    val coverFilePath: String? = null,
    val romFilePath: String? = null,
)
