@file:JvmName("DataSourceImporterKt")

package ai.garrovio.dataSources.descriptor

import ai.garrovio.tools.config.GarrovioConfig

/**
 * Caps how many rows sampling looks at, whatever the file size.
 */
internal val MAX_ROWS_TO_EVALUATE = GarrovioConfig.MAX_ROWS_TO_EVALUATE_IN_LOCAL_FILES
