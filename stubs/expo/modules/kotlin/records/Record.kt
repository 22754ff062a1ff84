// Stand-in for the Expo host (expo-modules-core), which cannot be built or loaded here.
// Written from this project's callers: only what they use.
package expo.modules.kotlin.records

/** A value JS hands over as an object; its @Field properties are its keys. */
interface Record

annotation class Field
