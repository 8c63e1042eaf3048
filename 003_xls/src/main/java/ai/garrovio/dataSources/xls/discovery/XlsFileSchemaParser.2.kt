package ai.garrovio.dataSources.xls.discovery

import ai.garrovio.core.graph.introspection.kind.enums.DecimalSeparator
import ai.garrovio.inference.probes.BooleanProbe
import ai.garrovio.inference.probes.DecimalProbe
import ai.garrovio.inference.probes.DecimalProbeBase
import ai.garrovio.inference.probes.IntegerProbe
import ai.garrovio.inference.probes.StringProbe
import ai.garrovio.inference.probes.TypeProbe
import org.apache.poi.ss.format.CellDateFormatter
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.CellType.BLANK
import org.apache.poi.ss.usermodel.CellType.BOOLEAN
import org.apache.poi.ss.usermodel.CellType.ERROR
import org.apache.poi.ss.usermodel.CellType.FORMULA
import org.apache.poi.ss.usermodel.CellType.NUMERIC
import org.apache.poi.ss.usermodel.CellType.STRING
import org.apache.poi.ss.usermodel.CellType._NONE
import org.apache.poi.ss.usermodel.DateUtil
import java.text.NumberFormat

private val numericProbes = setOf<DecimalProbeBase>(
        IntegerProbe(null),
        DecimalProbe(DecimalSeparator.COMMA),
        DecimalProbe(DecimalSeparator.PERIOD),
)
private val stringProbes = setOf(StringProbe)
private val booleanProbes = setOf(BooleanProbe)

// Formula cells are classified by the type of their cached result
private val Cell.valueCellType: CellType
    get() =
        if (cellType == FORMULA) {
            cachedFormulaResultType
        } else cellType

/**
 * Uses the JVM default locale, so the decimal separator in the output can be a comma or a period.
 * Both separator probes are therefore offered for numeric cells.
 */
private val precisionDoubleFormatter = NumberFormat.getInstance().apply {
    // Grouping is off so that probes never see thousands separators such as "1,234".
    isGroupingUsed = false
    maximumIntegerDigits = 999
    // The default allows only 3 fraction digits, which would turn 0.12345 into "0.123". Raising
    // the limit keeps the full double value.
    maximumFractionDigits = 999
}

/**
 * A null result means no probe applies to the cell.
 */
internal val Cell.probeSet: Set<TypeProbe>?
    get() = when (valueCellType) {
        NUMERIC -> numericProbes
        STRING -> stringProbes
        BOOLEAN -> booleanProbes
        FORMULA -> null
        _NONE -> error("Internal error: cell type ins _NONE")
        else -> null
    }

internal val Cell.valueAsString: String
    get() = when (valueCellType) {
        NUMERIC -> when {
            // Dates are stored as numeric day counts. They are rendered with the cell's own format
            // string, so the text matches what the sheet displays.
            DateUtil.isCellDateFormatted(this) -> {
                val dt = DateUtil.getJavaDate(numericCellValue)
                CellDateFormatter(cellStyle.dataFormatString).format(dt)
            }
            else -> precisionDoubleFormatter.format(numericCellValue)
        }
        BOOLEAN -> booleanCellValue.toString()
        STRING -> stringCellValue
        BLANK -> ""
        ERROR -> "ERROR"
        _NONE -> error("Internal error: cell type ins _NONE")
        else -> error("Unsupported cell type: $cellType")
    }
