/* Linker script of the tiny test firmware (STM32F407VG memory map). */
ENTRY(Reset_Handler)

MEMORY
{
  CCMRAM (xrw) : ORIGIN = 0x10000000, LENGTH = 64K
  RAM    (xrw) : ORIGIN = 0x20000000, LENGTH = 128K
  FLASH  (rx)  : ORIGIN = 0x08000000, LENGTH = 1024K
}

SECTIONS
{
  .isr_vector : { KEEP(*(.isr_vector)) } >FLASH
  .text : { *(.text*) } >FLASH
  .rodata : { *(.rodata*) } >FLASH
  .data : { *(.data*) } >RAM AT> FLASH
  .ccmram : { *(.ccmram*) } >CCMRAM AT> FLASH
  .bss (NOLOAD) : { *(.bss*) *(COMMON) } >RAM
  /DISCARD/ : { *(.ARM.exidx*) }
}
