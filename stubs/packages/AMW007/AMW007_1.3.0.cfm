AMW007 firmware 1.3.0: the module fetches the image itself on its update command.
