// Stand-in for Expo's module runtime (expo-modules-core): a JavaScript object converted, by its
// @Field properties, into a Kotlin class.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.PROPERTY)
annotation class Field
