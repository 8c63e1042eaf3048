/*
 * The kinds of data source: CSV and XLSX.
 */
package ai.garrovio.types.api.sources

enum class DataSourceType {
    CSV,
    XLSX,
}
