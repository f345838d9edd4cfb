// Stand-in for the Expo module runtime: a JS object that a function receives is filled into a
// Record's fields by name (see convert in Module.kt).
package expo.modules.kotlin.records

interface Record
