package ai.garrovio.dataSources.file

/**
 * Interface for local file options.
 *
 * Common type for the options of the different kinds of local files,
 * CSV and XLS.
 */
sealed interface LocalFileOptions
