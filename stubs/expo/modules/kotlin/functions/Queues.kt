// Stand-in for Expo's module runtime (expo-modules-core): where an AsyncFunction runs.
package expo.modules.kotlin.functions

enum class Queues { DEFAULT, MAIN }
