/*
 * Sets up a flat-file reader for one import type. A delimited tokenizer, named with that type's
 * columns, feeds the field-set mapper, and the file is found inside the given directory by the
 * type's file name.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning.bulk;

import com.assaabloy.shared.dsr.model.internal.BulkImportType;

import java.io.File;

import org.springframework.batch.item.file.FlatFileItemReader;
import org.springframework.batch.item.file.mapping.DefaultLineMapper;
import org.springframework.batch.item.file.transform.DelimitedLineTokenizer;
import org.springframework.core.io.FileSystemResource;

/**
 * Reads the uploaded file of one BulkImportType from the bulk import folder, where
 * ProvisioningServiceImpl.uploadBulkProvisioningDataFile stores it: a header line, then one
 * record a line, mapped by {@link BulkImportFieldSetMapper}.
 */
public class BulkImportFileReader extends FlatFileItemReader<Object> {

    public BulkImportFileReader(BulkImportType type, String bulkImportDirectory) {
        DelimitedLineTokenizer tokenizer = new DelimitedLineTokenizer();
        // Naming the tokens here is what lets the mapper read cells by column name.
        tokenizer.setNames(BulkImportFieldSetMapper.columns(type));
        DefaultLineMapper<Object> lineMapper = new DefaultLineMapper<>();
        lineMapper.setLineTokenizer(tokenizer);
        lineMapper.setFieldSetMapper(new BulkImportFieldSetMapper(type));
        setLineMapper(lineMapper);
        // Skipping one line drops the header, so the file's first line is never mapped.
        setLinesToSkip(1);
        // The file is read as UTF-8 whatever the platform default is.
        setEncoding("UTF-8");
        setResource(new FileSystemResource(new File(bulkImportDirectory, type.getFileName())));
    }
}
