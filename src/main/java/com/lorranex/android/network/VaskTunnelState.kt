package com.lorranex.android.network

/**
 * Tunnel lifecycle. NOT_NEEDED and FAILED both leave traffic on the direct path.
 */
enum class VaskTunnelState {
    /** У выбранного региона нет туннельного альтернативного узла — прозрачный fallback */
    NOT_NEEDED,
    /** Готов к старту, ещё не запущен */
    IDLE,
    /** Мы запускаем туннель */
    STARTING,
    /** Туннель поднят и готов */
    ACTIVE,
    /** Запуск провалился — потребитель решает: повторить или fallback */
    FAILED,
}
