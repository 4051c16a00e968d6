package com.lanreno.app.cameraeasyar2.ddd;

/**
 * Values are listed in load-progress order, followed by error and cancel states.
 */
public enum Mesh3DState {
    NOT_READY,         //Файл еще не загружен
    EXTRACTING,     //Архив - файл 3D данной
    PARSING,      // Производится парсинг бинарника и генерация текстур
    PARSED,        //Парсинг мэш-данных завершен
    READY,
    TEXTURE_READY,
    ERROR,
    ERROR_OUT_OF_MEMORY,
    CANCELING,
    CANCELED
}
